// Stand-in for the Kingdee Cosmic platform: an AlgoX job session; the stand-in's jobs have done their work when they are built.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

public class JobSession {
    public void commit(long timeout, TimeUnit unit) {
    }
}
