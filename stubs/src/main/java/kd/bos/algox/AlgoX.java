// Stand-in for the Kingdee Cosmic platform: AlgoX, the distributed data jobs; a session runs in-process.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name, String description) {
        return new JobSession();
    }
}
