// Stand-in for the Kingdee Cosmic platform: hears a progress bar's ticks (the platform's name, with three s).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
