// Stand-in for the Kingdee Cosmic platform: a basedata field pointing at the group (tree) of its entity.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
