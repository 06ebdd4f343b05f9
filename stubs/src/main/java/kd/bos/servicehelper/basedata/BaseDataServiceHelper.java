// Stand-in for the Kingdee Cosmic platform: basedata visible to an organization (by its create org here).
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    /** createorg = the org when the entity has a create org; otherwise every row passes. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return EntityMetadataCache.getDataEntityType(entityName).getProperty("createorg") != null
                ? new QFilter("createorg", "=", orgId) : new QFilter("id", "is not null", null);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId,
                                                                                          QFilter filter, String fields) {
        // fields is ignored here, so whole rows are loaded.
        return BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter, getBaseDataFilter(entityName, orgId)});
    }
}
