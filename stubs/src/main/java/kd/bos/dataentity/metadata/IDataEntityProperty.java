// Stand-in for the Kingdee Cosmic platform: a property of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    LocaleString getDisplayName();

    /** The column name of the property. */
    String getAlias();

    Object getValue(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
