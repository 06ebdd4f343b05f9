// Stand-in for the Kingdee Cosmic platform: a progress bar; while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    /** One tick of the client's timer: the listeners report the progress, which the bar shows. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        return percent;
    }
}
