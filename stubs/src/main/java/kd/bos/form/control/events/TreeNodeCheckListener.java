// Stand-in for the Kingdee Cosmic platform: hears checks of tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
