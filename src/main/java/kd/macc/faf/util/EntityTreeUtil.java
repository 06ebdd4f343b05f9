/*
 * Turns entity metadata into nodes for a field tree and links flat node lists into a tree.
 * getEntityFieldNodes walks the header properties, then the row type of each collected entry,
 * emitting nodes whose parent id names the entity, the entry or the base-data field above them.
 * buildBillTree then links those nodes through their parent ids, so the two are called in that
 * order, with EntityFieldTreeResult carrying the list between them.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体树工具：按实体元数据列出字段节点，把平铺的节点组装成树
 */
public class EntityTreeUtil {

    // 基础资料的编码属性
    private static final String PROP_NUMBER = "number";

    // 基础资料的名称属性
    private static final String PROP_NAME = "name";

    // 根节点的上级标识
    private static final String ROOT_PARENT_ID = "";

    /**
     * 把平铺的节点按上级标识（parentid）组装成树
     * <p>
     * 节点按列表顺序挂到上级节点下（修改传入的节点本身，不复制）；列表中第一个找不到上级的节点为根节点，
     * 其余找不到上级的节点挂到根节点下。标识重复时以第一个为准。
     * @param nodes 平铺的节点
     * @return 根节点，没有节点时为null
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        // Only the first node with a given id is indexed, so a later duplicate can still be
        // attached as a child but never serves as a parent.
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            nodeMap.putIfAbsent(node.getId(), node);
        }
        TreeNode root = null;
        List<TreeNode> orphans = new ArrayList<>(4);
        for (TreeNode node : nodes) {
            // A null parent id, or one naming no node in the list, such as the empty
            // ROOT_PARENT_ID of the entity node, leaves the node without a parent.
            TreeNode parent = node.getParentid() == null ? null : nodeMap.get(node.getParentid());
            // The identity check keeps a node whose parent id equals its own id from becoming its
            // own child; such a node is handled like a parentless one.
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                orphans.add(node);
            }
        }
        // Orphans are attached only after the loop because the root is known only once the first
        // parentless node is met; e.g. nodes [a with parent x, r with parent ""] make a the root
        // and r its child, so list order decides the root.
        if (root != null) {
            for (TreeNode orphan : orphans) {
                root.addChild(orphan);
            }
        }
        return root;
    }

    /**
     * 列出实体的字段节点（平铺，用 buildBillTree 组装成树）
     * <p>
     * 第一个为实体根节点（标识为实体标识，文本为实体名称）；其下为表头字段（标识为字段标识，文本为字段名称，主键除外）；
     * 读取分录时每个分录一个节点（标识为分录标识），其下为分录字段。条件表达式的基础资料字段（弹性域除外）
     * 另有“字段.number”“字段.name”两个下级节点。
     * @param option 构建选项：实体、是否读取分录字段、表达式类型
     * @return 字段节点
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        MainEntityType entityType = option.getEntityType();
        // Only the Condition expression type expands base-data fields; any other type, including
        // null, lists them as plain field nodes.
        boolean expandBasedata = option.getExprType() == ExpressionType.Condition;
        List<TreeNode> nodes = new ArrayList<>(16);
        String rootId = entityType.getName();
        // The entity node goes first so that buildBillTree, which takes the first parentless node
        // as root, picks it.
        nodes.add(new TreeNode(ROOT_PARENT_ID, rootId, entityType.getDisplayName().toString()));
        List<EntryProp> entries = new ArrayList<>(4);
        // Entries met on the header are collected here, not listed, so entry nodes come after all
        // header fields.
        addFieldNodes(nodes, rootId, entityType, expandBasedata, entries);
        if (option.isReadEntryEntity()) {
            for (EntryProp entry : entries) {
                nodes.add(new TreeNode(rootId, entry.getName(), entry.getDisplayName().toString()));
                // Entry fields use bare property names as ids, so one that shares a name with a
                // header field gets the same id and buildBillTree indexes only the first. Nested
                // entries are gathered into a list that is never read, so they are left out.
                addFieldNodes(nodes, entry.getName(), entry.getDynamicCollectionItemPropertyType(), expandBasedata,
                        new ArrayList<>(0));
            }
        }
        return new EntityFieldTreeResult(nodes);
    }

    // 一个实体（表头或分录行）的字段节点；分录不在此列出，收集到entries
    private static void addFieldNodes(List<TreeNode> nodes, String parentId, DynamicObjectType type,
            boolean expandBasedata, List<EntryProp> entries) {
        DynamicProperty primaryKey = type.getPrimaryKey();
        // With no primary key pkName is null and equalsIgnoreCase(null) is false, so no field is
        // skipped as the key.
        String pkName = primaryKey == null ? null : primaryKey.getName();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
                continue;
            }
            // Non-DynamicProperty properties are skipped, as is the primary key, matched by name
            // ignoring case.
            if (!(property instanceof DynamicProperty) || property.getName().equalsIgnoreCase(pkName)) {
                continue;
            }
            String key = property.getName();
            String caption = ((DynamicProperty) property).getDisplayName().toString();
            nodes.add(new TreeNode(parentId, key, caption));
            // Flex fields are excluded even when they are base-data properties; e.g. field org
            // captioned Org gains children org.number captioned Org. plus the localized 编码 text,
            // and org.name with the localized 名称 text.
            if (expandBasedata && property instanceof BasedataProp && !(property instanceof FlexProp)) {
                String numberText = ResManager.loadKDString("编码", "EntityTreeUtil_0", "macc-faf-formplugin",
                        new Object[0]);
                String nameText = ResManager.loadKDString("名称", "EntityTreeUtil_1", "macc-faf-formplugin",
                        new Object[0]);
                nodes.add(new TreeNode(key, key + "." + PROP_NUMBER, caption + "." + numberText));
                nodes.add(new TreeNode(key, key + "." + PROP_NAME, caption + "." + nameText));
            }
        }
    }
}
