// Stand-in for the Kingdee Cosmic platform: a date field's property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name, "date");
    }
}
