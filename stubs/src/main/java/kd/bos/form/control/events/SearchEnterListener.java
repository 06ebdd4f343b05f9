// Stand-in for the Kingdee Cosmic platform: hears Enter in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
