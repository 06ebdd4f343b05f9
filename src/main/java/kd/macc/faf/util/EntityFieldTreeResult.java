/*
 * Carries the flat node list from getEntityFieldNodes to callers, who pass it on to buildBillTree.
 */
package kd.macc.faf.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的构建结果（EntityTreeUtil.getEntityFieldNodes 返回）
 */
public class EntityFieldTreeResult {

    // 平铺的字段节点
    private final List<TreeNode> nodes;

    /**
     * Package-private, so only this package builds results; the list is stored as given.
     */
    EntityFieldTreeResult(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * 取平铺的节点（尚未组装成树，用 EntityTreeUtil.buildBillTree 组装）：第一个为实体根节点
     */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
