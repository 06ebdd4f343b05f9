// Stand-in for the Kingdee Cosmic platform: a tree control with checked and expanded nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<String> selected = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks a node. */
    public void click(String nodeId) {
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node != null) {
                checked.add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public void expand(String nodeId) {
        // This stub only hands a text to shown, while the platform expands the node in the tree on
        // the client.
        shown("expand " + nodeId);
    }

    public void focusNode(TreeNode node) {
        shown("focus " + node.getId());
    }

    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            shown("node " + node.getId() + (node.getColor() == null || node.getColor().isEmpty() ? "" : " " + node.getColor()));
        }
    }

    /**
     * Ignored in this stub, unlike the platform, where it shows or hides the tree's root node.
     */
    public void setRootVisible(boolean visible) {
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes);
    }

    /** The user selects nodes. */
    public void selectNodes(List<String> nodeIds) {
        selected.clear();
        selected.addAll(nodeIds);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checked), new ArrayList<>(selected));
    }

    /** The user checks or unchecks a node: with all its descendants, then the listeners hear it. */
    public void check(String nodeId, boolean check) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, 16);
            if (node != null) {
                mark(node, check);
            }
        }
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
        }
    }

    private void mark(TreeNode node, boolean check) {
        if (check) {
            checked.add(node.getId());
        } else {
            checked.remove(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> mark(child, check));
        }
    }

    /** The state of the tree as the client reports it. */
    public static class TreeState {
        private final List<String> checkedNodeIds;
        private final List<String> selectedNodeId;

        public TreeState(List<String> checkedNodeIds, List<String> selectedNodeId) {
            this.checkedNodeIds = checkedNodeIds;
            this.selectedNodeId = selectedNodeId;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
