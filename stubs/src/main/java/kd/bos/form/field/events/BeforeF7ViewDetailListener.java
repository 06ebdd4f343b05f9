// Stand-in for the Kingdee Cosmic platform: hears that the detail of an F7 value is about to open.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
