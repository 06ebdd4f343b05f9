// Stand-in for the Kingdee Cosmic platform: a field of a Qing data set.
package kd.bos.entity.qing;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements Serializable {
    private String key;
    private String name;
    private int fieldType;
    private String entity;
    private String refEntity;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName(LocaleString name) {
        this.name = name == null ? null : name.toString();
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }
}
