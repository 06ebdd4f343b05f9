// Stand-in for the Kingdee Cosmic platform: the current user and organization of the request (one per process here).
package kd.bos.context;

import java.util.List;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long orgId;
    private long currUserId;
    private List<Long> permOrgs;

    public static RequestContext get() {
        return CURRENT;
    }

    public Lang getLang() {
        return Lang.get();
    }

    public void setLang(Lang lang) {
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The organizations the user may use; null: all. */
    public List<Long> getPermOrgs() {
        return permOrgs;
    }

    public void setPermOrgs(List<Long> permOrgs) {
        this.permOrgs = permOrgs;
    }
}
