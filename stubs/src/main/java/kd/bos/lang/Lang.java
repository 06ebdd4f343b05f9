// Stand-in for the Kingdee Cosmic platform: the current language (one here).
package kd.bos.lang;

public class Lang {
    private static final Lang ZH_CN = new Lang();

    public static Lang get() {
        return ZH_CN;
    }

    /** The language of a code; the stand-in has the one. */
    public static Lang from(String code) {
        return ZH_CN;
    }

    @Override
    public String toString() {
        return "zh_CN";
    }
}
