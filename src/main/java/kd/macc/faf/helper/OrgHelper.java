/*
 * Asks the permission service which organizations the current user may view an entity under within
 * an app. It wraps the answer in PermOrgResult, so callers either skip organization filtering or
 * filter by the returned ids.
 */
package kd.macc.faf.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限帮助类
 */
public class OrgHelper {

    // 查询权限项
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 取当前用户在应用下对实体有查询权限的组织
     * @param entityNumber 实体标识
     * @param appId 应用ID
     * @return 有权组织的结果
     */
    public static PermOrgResult getPermOrgSet(String entityNumber, String appId) {
        // The user comes from the current request context, so the result always belongs to the
        // calling user.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNumber, PERM_ITEM_VIEW);
        Set<Long> permOrgs = new HashSet<>();
        // The set stays empty in two cases: with all-organization permission, or when the service
        // returns no list. An empty set therefore means no access only when hasAllOrgPerm is
        // false, so callers must check that flag first.
        if (!result.hasAllOrgPerm() && result.getHasPermOrgs() != null) {
            permOrgs.addAll(result.getHasPermOrgs());
        }
        return new PermOrgResult(result.hasAllOrgPerm(), permOrgs);
    }

    /**
     * 有权组织的结果
     */
    public static class PermOrgResult {
        /**
         * Both fields are set once in the constructor. The set is stored as passed, not copied.
         */
        private final boolean allOrgPerm;
        private final Set<Long> permOrgs;

        public PermOrgResult(boolean allOrgPerm, Set<Long> permOrgs) {
            this.allOrgPerm = allOrgPerm;
            this.permOrgs = permOrgs;
        }

        /**
         * 是否有全部组织的权限（此时不按组织过滤）
         */
        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        /**
         * 有权组织的ID（有全部组织权限时为空）
         */
        public Set<Long> getPermOrgs() {
            return permOrgs;
        }
    }
}
