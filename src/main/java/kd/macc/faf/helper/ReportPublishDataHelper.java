/*
 * Builds the filter that limits report definitions to published ones granted to a user, either
 * directly or through any of the user's roles.
 */
package kd.macc.faf.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表发布数据帮助类：报表定义（pa_reportdefinition）发布后，授权的角色（perm_role）、用户（perm_user）可查看
 */
public class ReportPublishDataHelper {

    private static final String ENTITY_USER_ROLE = "perm_userrole";
    private static final String FIELD_USER = "user";
    private static final String FIELD_ROLE = "role";
    private static final String FIELD_PUBLISH_TIME = "publishtime";
    private static final String FIELD_PERM_USER = "perm_user.fbasedataid";
    private static final String FIELD_PERM_ROLE = "perm_role.fbasedataid";

    /**
     * 用户可查看的报表定义的过滤条件：已发布，且授权给该用户或其所属的角色
     * @param userId 用户ID
     * @return 报表定义的过滤条件
     */
    public static QFilter getPermQFilterByUserId(long userId) {
        // This is the direct grant to the user; role grants are joined to it below as
        // alternatives.
        QFilter perm = new QFilter(FIELD_PERM_USER, "=", userId);
        // The set drops a role repeated across user-role rows and keeps first-seen order for the
        // in clause.
        Set<Object> roleIds = new LinkedHashSet<>(8);
        for (DynamicObject userRole : QueryServiceHelper.query(ENTITY_USER_ROLE, FIELD_ROLE,
                new QFilter(FIELD_USER, "=", userId).toArray())) {
            roleIds.add(userRole.get(FIELD_ROLE));
        }
        // When the user has no roles, the in clause is skipped and only the direct user grant
        // applies.
        if (!roleIds.isEmpty()) {
            perm.or(new QFilter(FIELD_PERM_ROLE, "in", roleIds));
        }
        // A set publish time marks a definition as published. That condition is ANDed with the
        // whole user-or-role condition.
        return new QFilter(FIELD_PUBLISH_TIME, "is not null", null).and(perm);
    }
}
