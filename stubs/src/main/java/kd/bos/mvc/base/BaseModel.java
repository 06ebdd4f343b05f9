// Stand-in for the Kingdee Cosmic platform: the data model of a form, over one DynamicObject built from metadata.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Meta;
import kd.bos.host.Store;

/**
 * Keeps one DynamicObject as the form's data. load copies a stored row's values and entry rows
 * into a fresh object, and copy then zeroes the head and entry-row ids. setValue first finds the
 * holder: the head, or an entry row when only an entry declares the field, with "name_id" keys
 * following "name". It then converts the value through Store: basedata and itemclass ids become
 * loaded objects, and mulbasedata values become rows of fbasedataid objects. The listener fires,
 * and dataChanged is set, only for a known property whose value differs (compared by pk or by id
 * list) outside beginInit/endInit. Each entry's current row sits in a map under its lower-cased
 * key. Without an entry there, the current row is 0, or -1 while the entry is empty. New and
 * inserted rows become current, and seq counts from 1.
 */
public class BaseModel extends AbstractFormDataModel {
    private final Meta meta;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private boolean initializing;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BaseModel(Meta meta, MainEntityType type) {
        this.meta = meta;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Starts a new, empty data entity (an imported row). */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    /** Loads the stored row; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject stored = Store.load(meta.getNumber(), pk);
        if (stored != null) {
            dataEntity = new DynamicObject(type);
            for (DynamicProperty p : stored.getDataEntityType().getPropertyList()) {
                if (p.isCollection()) {
                    dataEntity.getDynamicObjectCollection(p.getName()).addAll(stored.getDynamicObjectCollection(p.getName()));
                } else {
                    dataEntity.set(p.getName(), stored.get(p.getName()));
                }
            }
        }
        return stored != null;
    }

    /** Loads a stored bill as a new one: its values and entry rows, without ids until it is saved. */
    public boolean copy(Object pk) {
        if (!load(pk)) {
            return false;
        }
        dataEntity.set("id", 0L);
        for (DynamicProperty p : type.getPropertyList()) {
            if ("entry".equals(p.getType())) {
                dataEntity.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", 0L));
            }
        }
        return true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /**
     * The object holding a field: with a row, the row of the entry that declares it (the head when none does);
     * without one, the head, or the entry's current row for a field only an entry declares.
     */
    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null || row < 0 && type.getProperty(key) != null) {
            return dataEntity;
        }
        return dataEntity.getDynamicObjectCollection(entry).get(row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getProperty(key.substring(0, dot)) != null && type.getProperty(key.substring(0, dot)).isCollection()) {
            // "<entry>.<field>": the field of the entry's row
            return getEntryEntity(key.substring(0, dot)).get(row).get(key.substring(dot + 1));
        }
        String entry = entryOf(key);
        // a row the entry does not have gives null
        if (entry != null && row >= getEntryRowCount(entry)) {
            return null;
        }
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        DynamicProperty property = holder.getDataEntityType().getProperty(key);
        Object newValue = value;
        if (property != null && "basedata".equals(property.getType()) && value != null && !(value instanceof DynamicObject)) {
            newValue = Store.load(property.getRefEntity(), value);
        } else if (property != null && "itemclass".equals(property.getType()) && value != null && !(value instanceof DynamicObject)) {
            newValue = Store.load(String.valueOf(holder.get(property.getRefEntity())), value);
        } else if (property != null && "mulbasedata".equals(property.getType())) {
            DynamicObjectCollection items = new MulBasedataDynamicObjectCollection(property.getItemType(), holder);
            for (Object id : value == null ? new Object[0] : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
                // an item may be a basedata row, a mulbasedata row or an id
                Object ref = id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid")
                        ? ((DynamicObject) id).get("fbasedataid") : id;
                items.addNew().set("fbasedataid", ref instanceof DynamicObject ? ref : Store.load(property.getRefEntity(), ref));
            }
            newValue = items;
        } else if (property != null) {
            newValue = Store.convert(property, value);
        }
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        if (!sameValue(oldValue, newValue) && property != null && !initializing) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, holder, oldValue, newValue)}));
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    /** The ids of a multi-basedata value's objects. */
    public static List<Object> ids(DynamicObjectCollection items) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject item : items) {
            DynamicObject ref = item.getDynamicObject("fbasedataid");
            ids.add(ref == null ? null : ref.getPkValue());
        }
        return ids;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** A new row becomes the entry's current row. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        row.set("seq", getEntryRowCount(entryKey));
        setEntryCurrentRowIndex(entryKey, getEntryRowCount(entryKey) - 1);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        entry.add(row, new DynamicObject(entry.getDynamicObjectType()));
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(Locale.ROOT), getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), row);
    }

    /** The entry that declares a field, or null for a head field. */
    public String entryOf(String key) {
        // a basedata field's id (name_id) belongs where the field does
        String field = key.toLowerCase(Locale.ROOT).endsWith("_id") && type.getProperty(key) == null
                ? key.substring(0, key.length() - 3) : key;
        for (DynamicProperty p : type.getPropertyList()) {
            if ("entry".equals(p.getType()) && p.getItemType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** While initialising, value changes fire no propertyChanged. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
