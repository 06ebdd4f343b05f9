// Stand-in for the Kingdee Cosmic platform: hears clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
