// Stand-in for the Kingdee Cosmic platform: database transactions; the store has none, so a rollback is only noted.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
