// Stand-in for the Kingdee Cosmic platform: the field types of a Qing (light analysis) data set.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(0), Number(1), Int(2), Date(3);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
