// Stand-in for the Kingdee Cosmic platform: hears clicks on hyperlink cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
