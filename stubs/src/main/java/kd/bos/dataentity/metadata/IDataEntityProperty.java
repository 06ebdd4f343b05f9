// Stand-in for the Kingdee Cosmic platform: a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
