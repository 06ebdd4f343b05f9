// Stand-in for the Kingdee Cosmic platform: a property of the referenced entity that a basedata field carries along.
package kd.bos.entity.property;

public class RefProp {
    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
