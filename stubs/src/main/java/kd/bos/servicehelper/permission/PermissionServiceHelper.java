// Stand-in for the Kingdee Cosmic platform: permissions; the permitted organizations come from the request context.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** A super user has all organizations. */
    public static boolean isSuperUser(long userId) {
        // Ignores userId, unlike the real service, which checks that user.
        return RequestContext.get().getPermOrgs() == null;
    }

    /** All organizations unless the context names the permitted ones. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        RequestContext context = RequestContext.get();
        return context.getPermOrgs() == null ? new HasPermOrgResult(true, new ArrayList<>())
                : new HasPermOrgResult(false, new ArrayList<>(context.getPermOrgs()));
    }
}
