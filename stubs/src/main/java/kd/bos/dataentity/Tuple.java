// Stand-in for the Kingdee Cosmic platform: a pair of values (serialized as {item1, item2}).
package kd.bos.dataentity;

public class Tuple<A, B> {
    public A item1;
    public B item2;

    public Tuple() {
    }

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
