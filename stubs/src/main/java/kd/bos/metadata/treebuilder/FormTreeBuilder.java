// Stand-in for the Kingdee Cosmic platform: builds the property tree of an entity (basedata fields open to their own fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the tree recursively under a root named for the entity. Top-level basedata fields nest
 * their referenced entity's fields under "field.", and entry collections nest only when child
 * entities are included. Top-level "id" fields follow the PK-field option, and nested ones the
 * basedata-PK option.
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName(), null);
        addProperties(root, type, "", option, true);
        return root;
    }

    private static void addProperties(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option, boolean top) {
        for (DynamicProperty property : type.getPropertyList()) {
            String id = prefix + property.getName();
            boolean pk = "id".equals(property.getName());
            if (pk && (top ? !option.isIncludePKField() : !option.isIncludeBDPropPK())) {
                continue;
            }
            if (property.isCollection()) {
                if (option.isIncludeChildEntity() && "entry".equals(property.getType())) {
                    TreeNode entry = new TreeNode(parent.getId(), id, property.getDisplayName().toString(), null);
                    addProperties(entry, property.getItemType(), option.isIncludeEntryEntityAsKeyPrefix() ? id + "." : "", option, false);
                    parent.addChild(entry);
                }
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, property.getDisplayName().toString(), null);
            if (top && "basedata".equals(property.getType())) {
                addProperties(node, EntityMetadataCache.getDataEntityType(property.getRefEntity()), id + ".", option, false);
            }
            parent.addChild(node);
        }
    }
}
