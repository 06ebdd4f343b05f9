/*
 * Resolves the ids of the organizations on which a user holds a permission item for an entity in
 * the faf app, expanding an all-organizations grant into every bos_org primary key.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务权限帮助类
 */
public class BusinessPermissionHelper {

    private static final String APP_ID = "faf";

    /**
     * 用户在应用下对实体的权限项有权的组织
     * @param userId 用户ID
     * @param entityNumber 实体标识
     * @param permItemId 权限项ID
     * @return 有权组织的ID；有全部组织的权限时为全部组织
     */
    public static List<Long> getUnionAppPermissionList(long userId, String entityNumber, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, APP_ID, entityNumber, permItemId);
        List<Long> orgIds = new ArrayList<>();
        // An all-organizations grant is expanded by reading every bos_org primary key, turned to
        // Long through its text.
        if (result.hasAllOrgPerm()) {
            for (Object orgId : QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1)) {
                orgIds.add(Long.valueOf(orgId.toString()));
            }
        } else if (result.getHasPermOrgs() != null) {
            orgIds.addAll(result.getHasPermOrgs());
        }
        return orgIds;
    }
}
