// Stand-in for the Kingdee Cosmic platform: the database access; ids come from the store's sequence.
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "(?i)\\s*update\\s+t_(\\w+)\\s+set\\s+f(\\w+)\\s*=\\s*\\?\\s+where\\s+fid\\s*=\\s*\\?\\s*");

    /**
     * Runs a statement on the store. The stand-in knows the one-field update by id that the project sends:
     * update t_<entity> set f<field> = ? where fid = ?.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        if (!update.matches()) {
            throw new UnsupportedOperationException("the stand-in does not run: " + sql);
        }
        DynamicObject row = Store.load(update.group(1), params[1]);
        if (row == null) {
            return false;
        }
        row.set(update.group(2), params[0]);
        Store.save(row);
        return true;
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }
}
