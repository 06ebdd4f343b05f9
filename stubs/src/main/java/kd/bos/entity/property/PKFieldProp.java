// Stand-in for the Kingdee Cosmic platform: a primary key (or reference id) property.
package kd.bos.entity.property;

public interface PKFieldProp {
    String getName();

    void setName(String name);
}
