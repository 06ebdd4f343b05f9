// Stand-in for the Kingdee Cosmic platform: the page cache of a form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();

    /** Sends the changes to the server's cache; the stand-in's cache is already there. */
    default void saveChanges() {
    }
}
