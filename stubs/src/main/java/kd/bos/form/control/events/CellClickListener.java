// Stand-in for the Kingdee Cosmic platform: hears clicks on entry grid cells.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
