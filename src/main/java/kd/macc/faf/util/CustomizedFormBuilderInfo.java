/*
 * Bundles entity metadata, form metadata, app ID and model type, along with a database route, an
 * index map and a changed flag, for code that builds a data-table page. The add* methods create a
 * field of the wanted kind, lowercase its key with the English locale, set its name and optionally
 * a default value, then append it to the entity's item list. They do not check for an existing
 * field with the same key. The changed flag changes only through setChanged.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.RefProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;

/**
 * 动态构建实体页面的信息：实体元数据、表单元数据及其所属应用、模型类型
 * <p>新增字段的标识一律转为小写；变更标记由调用方维护，用于判断是否需要保存页面。</p>
 */
public class CustomizedFormBuilderInfo {
    private final EntityMetadata entityMeta;
    private final FormMetadata formMeta;
    private final String bizAppId;
    private final String modelType;
    private String bizUnitId;
    private String dbRoute;
    private boolean changed;
    private Map<String, String> tableIndexMap;

    public CustomizedFormBuilderInfo(EntityMetadata entityMeta, String bizAppId, String modelType) {
        // This constructor creates a new form metadata object keyed by the entity's key.
        this(entityMeta, new FormMetadata(entityMeta.getKey()), bizAppId, modelType);
    }

    public CustomizedFormBuilderInfo(EntityMetadata entityMeta, FormMetadata formMeta, String bizAppId, String modelType) {
        this.entityMeta = entityMeta;
        this.formMeta = formMeta;
        this.bizAppId = bizAppId;
        this.modelType = modelType;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    /**
     * 表单元数据：根布局上挂有表单插件
     */
    public FormMetadata getFormMeta() {
        return formMeta;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * 所属业务云
     */
    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    /**
     * 数据表所在的数据库路由
     */
    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * 元数据是否有改动（需要保存页面）
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * 数据表索引：索引名 → 字段列名
     */
    public void setTableIndexMap(Map<String, String> tableIndexMap) {
        this.tableIndexMap = tableIndexMap;
    }

    /**
     * 添加基础资料类字段
     * @param fieldClass 字段类型，如 BasedataField、AssistantField
     * @param key 字段标识
     * @param name 字段名称
     * @param baseEntityNumber 引用的基础资料实体（辅助资料字段为其类别编码）
     * @param assistTypeId 辅助资料类别ID，非辅助资料字段为null
     * @param refProps 引用属性，为null时不设置
     */
    public void addField(Class<? extends EntityItem<?>> fieldClass, String key, String name, String baseEntityNumber,
                         String assistTypeId, List<RefProp> refProps) {
        EntityItem<?> item = newItem(fieldClass, key, name);
        // AssistantField is tested first because it is also a BasedataField; in the other order,
        // an assistant field would get a base entity ID and never its type ID.
        if (item instanceof AssistantField) {
            ((AssistantField) item).setAsstTypeId(assistTypeId);
        } else if (item instanceof BasedataField) {
            ((BasedataField) item).setBaseEntityId(baseEntityNumber);
        }
        // Reference properties are added to both basedata and assistant fields, and a null list
        // leaves them unset.
        if (item instanceof BasedataField && refProps != null) {
            ((BasedataField) item).getRefProps().addAll(refProps);
        }
        // This overload never sets a default value.
        entityMeta.getItems().add(item);
    }

    /**
     * 添加字段
     * @param fieldClass 字段类型，如 DateTimeField、CreateDateField
     * @param key 字段标识
     * @param name 字段名称
     * @param defValue 默认值，为空时无默认值
     */
    public void addField(Class<? extends EntityItem<?>> fieldClass, String key, String name, String defValue) {
        addItem(newItem(fieldClass, key, name), defValue);
    }

    /**
     * 添加文本字段
     * @param maxLength 最大长度（此处不校验长度）
     */
    public void addTextField(String key, String name, int maxLength, String defValue) {
        TextField field = init(new TextField(), key, name);
        field.setMaxLength(maxLength);
        addItem(field, defValue);
    }

    /**
     * 添加下拉列表字段
     * @param comboItems 下拉项：名称 → 值（此处不校验取值）
     */
    public void addComboField(String key, String name, String defValue, Map<String, String> comboItems) {
        ComboField field = init(new ComboField(), key, name);
        comboItems.forEach((itemName, value) -> field.getItems().add(new ComboItem(new LocaleString(itemName), value)));
        addItem(field, defValue);
    }

    /**
     * 添加小数字段（度量）
     */
    public void addDecimalField(String key, String name, BigDecimal defValue) {
        addItem(typed(key, name, "decimal"), defValue);
    }

    /**
     * 添加长整数字段
     */
    public void addBigIntField(String key, String name, String defValue) {
        // For example, "123" becomes Long 123 and null or "" gives no default; non-numeric text
        // throws NumberFormatException.
        addItem(typed(key, name, "long"), defValue == null || defValue.isEmpty() ? null : Long.valueOf(defValue));
    }

    private void addItem(EntityItem<?> item, Object defValue) {
        // Null and the empty string skip the default, while any other value, including BigDecimal
        // zero, is set.
        if (defValue != null && !"".equals(defValue)) {
            item.setDefValue(defValue);
        }
        entityMeta.getItems().add(item);
    }

    private static EntityItem<?> typed(String key, String name, String fieldType) {
        EntityItem<Object> item = init(new EntityItem<>(), key, name);
        item.setFieldType(fieldType);
        return item;
    }

    private static EntityItem<?> newItem(Class<? extends EntityItem<?>> fieldClass, String key, String name) {
        try {
            // The class needs a no-argument constructor; any reflection failure is rethrown as
            // IllegalArgumentException carrying the class name.
            return init(fieldClass.getDeclaredConstructor().newInstance(), key, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldClass.getName(), e);
        }
    }

    private static <T extends EntityItem<?>> T init(T item, String key, String name) {
        // Locale.ENGLISH keeps keys stable: "ITEM" becomes "item" even under a Turkish default
        // locale, where 'I' would otherwise lowercase to a dotless 'ı'.
        item.setKey(key.toLowerCase(Locale.ENGLISH));
        item.setName(new LocaleString(name));
        return item;
    }
}
