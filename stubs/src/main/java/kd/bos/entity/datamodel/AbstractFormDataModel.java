// Stand-in for the Kingdee Cosmic platform: the base of form data models, with batch entry creation.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < setter.getFields().size(); i++) {
                setValue(setter.getFields().get(i), values[i], row);
            }
        }
    }
}
