// Stand-in for the Kingdee Cosmic platform: a toolbar; its upload button hands files to the upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files, given as file service urls. */
    public void upload(Object... urls) {
        for (UploadListener listener : uploadListeners) {
            listener.upload(new UploadEvent(this, urls));
        }
    }
}
