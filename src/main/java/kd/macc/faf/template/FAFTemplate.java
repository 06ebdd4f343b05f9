/*
 * Builds a batch of new DynamicObjects for one entity and holds the result. Builder gets the
 * entity number and the common properties; setFields fixes the field layout, and each addValues
 * call creates one object, applies the common properties, then fills fields and entry rows by
 * position. finish wraps the collected objects, and setValue turns each value into what its
 * property type needs. setFields must come before addValues, since each row is read against the
 * current layout.
 */
package kd.macc.faf.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按模板生成的一批数据
 */
public class FAFTemplate {

    private final List<DynamicObject> dynamicObjects;

    private FAFTemplate(List<DynamicObject> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        // A new array is made on each call, so changing the returned array does not touch the held
        // list.
        return dynamicObjects.toArray(new DynamicObject[0]);
    }

    /**
     * 模板构建器：字段中的数组为分录，先列分录字段，最后一个为分录标识；值中对应位置为分录行的数组
     */
    public static class Builder {
        private final String entityNumber;
        private final Map<String, Object> commonProps;
        /**
         * With this empty default, addValues sets only the common properties.
         */
        private Object[] fields = new Object[0];
        private final List<DynamicObject> dynamicObjects = new ArrayList<>();

        Builder(String entityNumber, Map<String, Object> commonProps) {
            this.entityNumber = entityNumber;
            this.commonProps = commonProps;
        }

        public Builder setFields(Object... fields) {
            this.fields = fields;
            return this;
        }

        /**
         * 按字段顺序给一行数据的值，生成一条数据
         */
        public Builder addValues(Object[] values) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            // Common properties go in first, so a field listed in setFields under the same name
            // overrides its common value.
            commonProps.forEach((key, value) -> setValue(dynamicObject, key, value));
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof Object[]) {
                    Object[] entryFields = (Object[]) fields[i];
                    // For an entry, the last element names the entry collection and the earlier
                    // ones are row fields; e.g. fields {"a","b","entry"} with rows {{1,2},{3,4}}
                    // add two entry rows, a=1,b=2 and a=3,b=4.
                    DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection((String) entryFields[entryFields.length - 1]);
                    // values[i] must be an array of row arrays here, each as long as the entry's
                    // field list minus one; anything else throws ClassCastException or an index
                    // error.
                    for (Object row : (Object[]) values[i]) {
                        DynamicObject entryRow = entry.addNew();
                        for (int j = 0; j < entryFields.length - 1; j++) {
                            setValue(entryRow, (String) entryFields[j], ((Object[]) row)[j]);
                        }
                    }
                } else {
                    setValue(dynamicObject, (String) fields[i], values[i]);
                }
            }
            dynamicObjects.add(dynamicObject);
            return this;
        }

        public FAFTemplate finish() {
            return new FAFTemplate(dynamicObjects);
        }

        private static void setValue(DynamicObject dynamicObject, String key, Object value) {
            // A key like org_id is trimmed to org, so a basedata value may be given by id or
            // object under either name.
            String name = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
            IDataEntityProperty property = dynamicObject.getDataEntityType().getProperty(name);
            // Basedata properties hold the referenced object, so an id, or an object's primary
            // key, is loaded from the cache against the referenced entity; a null value clears the
            // property.
            if (property instanceof BasedataProp) {
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                dynamicObject.set(name, id == null ? null
                        : BusinessDataServiceHelper.loadSingleFromCache(id, ((BasedataProp) property).getBaseEntityId()));
            } else if (property != null) {
                // A property the entity does not have is skipped silently; a Character is stored
                // as its String.
                dynamicObject.set(name, value instanceof Character ? value.toString() : value);
            }
        }
    }
}
