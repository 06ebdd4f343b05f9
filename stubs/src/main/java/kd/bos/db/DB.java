// Stand-in for the Kingdee Cosmic platform: the database access; ids come from the store's sequence.
package kd.bos.db;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "(?i)\\s*update\\s+t_(\\w+)\\s+set\\s+f(\\w+)\\s*=\\s*\\?\\s+where\\s+fid\\s*=\\s*\\?\\s*");

    private static final Pattern DELETE = Pattern.compile(
            "(?i)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+f(\\w+)\\s*=\\s*(\\S+)\\s*");
    private static final Pattern UPDATE_IN = Pattern.compile(
            "(?i)\\s*update\\s+(\\w+)\\s+set\\s+f(\\w+)\\s*=\\s*(\\S+)\\s+where\\s+fid\\s+in\\s*\\(([^)]*)\\)\\s*");

    /** The entity of a table: a model's table is named by its number, a form's by "t_" and its number. */
    private static String entity(String table) {
        String name = table.toLowerCase(Locale.ROOT);
        return Meta.exists(name) || !name.startsWith("t_") ? name : name.substring(2);
    }

    private static Object literal(String text) {
        return text.startsWith("'") ? text.substring(1, text.length() - 1) : text;
    }

    /**
     * Runs a statement on the store. The stand-in knows the statements the project sends: a one-field update by id
     * (update t_<entity> set f<field> = ? where fid = ?), the same by a list of ids with a value, and a delete by one
     * field's value.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher delete = DELETE.matcher(sql);
        if (delete.matches()) {
            return Store.delete(entity(delete.group(1)), new QFilter[]{new QFilter(delete.group(2), "=", literal(delete.group(3)))}) > 0;
        }
        Matcher updateIn = UPDATE_IN.matcher(sql);
        if (updateIn.matches()) {
            for (String id : updateIn.group(4).split(",")) {
                DynamicObject row = Store.load(entity(updateIn.group(1)), Store.pkOf(id.trim()));
                if (row != null) {
                    row.set(updateIn.group(2).toLowerCase(Locale.ROOT), literal(updateIn.group(3)));
                    Store.save(row);
                }
            }
            return true;
        }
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
