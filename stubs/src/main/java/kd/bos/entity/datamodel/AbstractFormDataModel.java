// Stand-in for the Kingdee Cosmic platform: the base of form data models, with batch entry creation.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** While initialising, value changes fire no propertyChanged. */
    public abstract void beginInit();

    public abstract void endInit();

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < setter.getFields().size(); i++) {
                setValue(setter.getFields().get(i), values[i], row);
            }
        }
    }
}
