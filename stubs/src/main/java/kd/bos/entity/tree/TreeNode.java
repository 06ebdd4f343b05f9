// Stand-in for the Kingdee Cosmic platform: a node of a tree control (serializable as JSON).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean disabled;
    private String color;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, null);
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The child nodes; null for a leaf. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** This node or a descendant with the id, searched at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return isOpened;
    }

    /** Visits this node and its descendants, at most depth levels down. */
    public void iterate(int depth, Consumer<TreeNode> visitor) {
        visitor.accept(this);
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                child.iterate(depth - 1, visitor);
            }
        }
    }

    /** The nodes from this one down to the parent of the node with the id; empty when there is no such node. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (children != null) {
            for (TreeNode child : children) {
                if (child.getTreeNode(nodeId, Integer.MAX_VALUE) != null) {
                    path.add(this);
                    path.addAll(child.getChildPathNodes(nodeId));
                    break;
                }
            }
        }
        return path;
    }
}
