// Stand-in for the Kingdee Cosmic platform: hears uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
