/*
 * Keeps a member tree and its search state in the form's page cache so that a search box and up
 * and down arrow images can step through the matching nodes. initTree builds a hidden root over
 * the given nodes, renders it and stores it as JSON. search and click each rebuild the tree from
 * that JSON, recolor and expand nodes, push the changes to the TreeView, and then write back the
 * root, the list of matches and the index of the focused match. rechecked reapplies the view's
 * checked ids after every such update. initTree must run before search, the arrow clicks or
 * getSelectedNodes, because each of them reads the cached root.
 */
package kd.macc.faf.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;

public class TreeAPSearchFocus {

    /**
     * Id of the synthetic root that initTree creates. The root is hidden with
     * setRootVisible(false), so its children look like top-level nodes.
     */
    private final static String ROOT_ID = "##rootNode##";
    /**
     * Highlight for the focused match. Every node that loses focus is reset to an empty color.
     */
    private final static String focusColor = "#fc8055";

    /**
     * Page cache keys: the serialized root tree, the serialized array of matches from the last
     * successful search, and the index of the focused match within that array.
     */
    private final static String CACHE_TREE_ROOT = "treeroot";
    private final static String CACHE_MATCH_NODES = "searchMatchList";
    private final static String CACHE_FOCUS = "focusIndex";

    private final TreeView treeView;
    private final Search search;
    private final IFormView view;


    /**
     * Looks up the tree and search controls by their fixed keys, so the form must contain both
     * controls.
     */
    public TreeAPSearchFocus(IFormView view) {
        this.view = view;
        this.treeView = view.getControl("membertreeap");
        this.search = view.getControl("searchap");
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void registerListener() {

        // Blank or whitespace-only text only shows a tip. Any other text is trimmed and then
        // searched.
        search.addEnterListener((SearchEnterEvent evt) -> {

            String text = evt.getText();
            if (text == null || "".equals(text.trim())) {
                getView().showTipNotification(ResManager.loadKDString("请输入编号或名称后按回车键。", "TreeAPSearchFocus_0",
                            "macc-faf-formplugin", new Object[0]));
            } else {
                search(evt.getText().trim());
            }

        });

    }

    /**
     * Only the imageup and imagedown keys do anything. Every other key falls through to the empty
     * default.
     */
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "imageup":
            case "imagedown":
                String matchNodesText = getPageCache().get(CACHE_MATCH_NODES);
                // Matches are cached only when a search found at least one node, so an empty value
                // means no search has succeeded yet.
                if (StringUtils.isEmpty(matchNodesText)) {
                    getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TreeAPSearchFocus_1",
                                "macc-faf-formplugin", new Object[0]));
                    return;
                }
                // These match nodes are deserialized copies. Coloring them affects only what
                // updateNodes sends, so the same ids are recolored in the cached root further
                // down.
                TreeNode[] matchNodes = SerializationUtils.fromJsonString(matchNodesText, TreeNode[].class);
                int prefocus = SerializationUtils.fromJsonString(getPageCache().get(CACHE_FOCUS), Integer.class);
                TreeNode preNode = matchNodes[prefocus];

                int newfocus = 0;
                // Example: with 3 matches and focus 1, imageup moves to 0 and imagedown moves to
                // 2. At index 0 with imageup, or index 2 with imagedown, a tip is shown and
                // nothing changes.
                if ("imageup".equals(key)) {
                    if (0 == prefocus) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TreeAPSearchFocus_2",
                                    "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                    newfocus = prefocus - 1;
                } else {
                    if (matchNodes.length - 1 == prefocus) {
                        getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TreeAPSearchFocus_3",
                                    "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                    newfocus = prefocus + 1;
                }

                preNode.setColor("");

                TreeNode newNode = matchNodes[newfocus];
                newNode.setColor(focusColor);

                // The cached root also needs the new colors, because the next search resets
                // highlights by walking this tree.
                TreeNode root = getRootTreeNode();
                root.getTreeNode(preNode.getId(), Integer.MAX_VALUE).setColor("");
                root.getTreeNode(newNode.getId(), Integer.MAX_VALUE).setColor(focusColor);
                // Expands each node on the path to the new match that has children and is not yet
                // expanded, so the focused node becomes visible.
                List<TreeNode> childPathNodes = root.getChildPathNodes(newNode.getId());
                for (TreeNode node : childPathNodes) {
                    List<TreeNode> children = node.getChildren();
                    if (children != null && children.size() > 0 && !node.isExpend()) {
                        node.setIsOpened(true);
                        treeView.expand(node.getId());
                    }
                }

                treeView.focusNode(newNode);
                // Only the two nodes whose color changed are sent to the view.
                treeView.updateNodes(Arrays.asList(preNode, newNode));
                rechecked(root);

                // The cache is written last, so an exception in any earlier step leaves the
                // previous focus and tree in place.
                getPageCache().put(CACHE_FOCUS, String.valueOf(newfocus));
                getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(root));
                break;
            default:
        }

    }

    private void search(String text) {

        TreeNode root = getRootTreeNode();

        List<TreeNode> matchNodes = new ArrayList<>();
        // Collects matches in pre-order, so index 0 is the first match in tree order. The search
        // goes at most 100 levels deep.
        getTreeNodeListByText(root, matchNodes, text, 100);

        if (matchNodes.size() > 0) {

            // Only the first match's path is expanded here. The other matches are expanded later,
            // when the arrows reach them.
            Set<TreeNode> alltreeNodes = new HashSet<>(root.getChildPathNodes(matchNodes.get(0).getId()));
            for (TreeNode treeNode : alltreeNodes) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null && children.size() > 0) {
                    treeNode.setIsOpened(true);
                    treeView.expand(treeNode.getId());
                }
            }

            List<TreeNode> updateNode = new ArrayList<>(2);
            // Walks the tree up to 100 levels deep, colors the first match and resets every other
            // node whose color is non-null. This clears the previous highlight, so updateNode can
            // hold more than two nodes.
            root.iterate(100, treeNode -> {
                if (treeNode.getId().equals(matchNodes.get(0).getId())) {
                    treeNode.setColor(focusColor);
                    updateNode.add(treeNode);
                } else {
                    if (treeNode.getColor() != null) {
                        treeNode.setColor("");
                        updateNode.add(treeNode);
                    }
                }
            });

            treeView.focusNode(matchNodes.get(0));
            treeView.updateNodes(updateNode);
            rechecked(root);

            // Each new search restarts navigation at the first match.
            getPageCache().put(CACHE_FOCUS, "0");
            getPageCache().put(CACHE_MATCH_NODES, SerializationUtils.toJsonString(matchNodes.toArray()));
            getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(root));

        } else {
            // The cache is left untouched here, so the arrows keep stepping through the previous
            // search's matches.
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeAPSearchFocus_4",
                    "macc-faf-formplugin", new Object[0]));
        }

    }

    /**
     * Matches by case-insensitive substring on the node text and skips nodes whose text is null.
     * maxLevel drops by one per level: with maxLevel 1 the node and its direct children are
     * checked, but not its grandchildren.
     */
    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel) {

        if (node.getText() != null && node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1);
            }
        }

    }

    /**
     * Each call returns a fresh copy, so any change is kept only if it is written back under
     * CACHE_TREE_ROOT.
     */
    public TreeNode getRootTreeNode() {
        return SerializationUtils.fromJsonString(getPageCache().get(CACHE_TREE_ROOT), TreeNode.class);
    }

    public void initTree(Map<String, TreeNode> nodeMap) {

        TreeNode rootNode = new TreeNode("", ROOT_ID, ROOT_ID);

        Collection<TreeNode> values = nodeMap.values();
        // A node whose parentid does not match a key in the map becomes a disabled child of the
        // synthetic root. Every other node is attached to its parent, in the map's iteration
        // order.
        for (TreeNode node : values) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                node.setDisabled(true);
                rootNode.addChild(node);
            }
        }

        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        // Expands two levels below the root. See expand for the limit on wide nodes.
        expand(rootNode, 2);
        treeView.setRootVisible(false);

        getPageCache().put(CACHE_TREE_ROOT, SerializationUtils.toJsonString(rootNode));
    }

    // restore the tree's checked state after nodes were updated
    private void rechecked(TreeNode root) {
        // Each id from the view's checked state is looked up in the tree at unlimited depth, and
        // those nodes are checked again.
        List<TreeNode> nodes = new ArrayList<>(10);
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        for (String id: checkedNodeIds) {
            TreeNode node = root.getTreeNode(id, Integer.MAX_VALUE);
            nodes.add(node);
        }
        treeView.checkNodesWithoutChild(nodes);
    }

    /**
     * Expands the children of rootNode and recurses level times. A node with 20 or more children
     * keeps all of them collapsed, together with their subtrees. With level 2, the nodes at depths
     * 1 and 2 under the root are expanded when their parents are small enough.
     */
    private void expand(TreeNode rootNode, int level) {
        if (level > 0) {
            List<TreeNode> children = rootNode.getChildren();
            if (children != null && children.size() < 20) {
                for (TreeNode child : children) {
                    treeView.expand(child.getId());
                    expand(child, level - 1);
                }
            }
        }
    }

    /**
     * With all set, returns every node in each top-level subtree, excluding the synthetic root.
     * Otherwise returns only the nodes whose ids are in the view's selected ids, in iteration
     * order.
     */
    public List<TreeNode> getSelectedNodes(boolean all) {

        List<TreeNode> selectedNodes = new ArrayList<>();
        Set<String> ids = all ? Collections.emptySet() : new HashSet<>(treeView.getTreeState().getSelectedNodeId());

        TreeNode rootTreeNode = getRootTreeNode();
        for (TreeNode child : rootTreeNode.getChildren()) {
            child.iterate(100, treeNode -> {
                if (all || ids.contains(treeNode.getId())) {
                    selectedNodes.add(treeNode);
                }

            });
        }

        return selectedNodes;
    }

}
