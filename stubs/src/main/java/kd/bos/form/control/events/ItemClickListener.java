// Stand-in for the Kingdee Cosmic platform: hears clicks on a toolbar's items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
