// Stand-in for the Kingdee Cosmic platform: an entry shown as cards; a row click is heard like a grid's.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry(String key) {
        super(key);
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[]{row});
    }

    /** Clicks a card: like a grid's row click, it becomes the current row and the listeners hear the click. */
    public void entryRowClick(int row) {
        click(row);
    }
}
