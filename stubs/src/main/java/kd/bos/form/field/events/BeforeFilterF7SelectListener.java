// Stand-in for the Kingdee Cosmic platform: hears that the F7 of a filter grid field is about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
