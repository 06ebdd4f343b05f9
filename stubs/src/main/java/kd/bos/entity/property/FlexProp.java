// Stand-in for the Kingdee Cosmic platform: a flex (assistant accounting group) field's property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
