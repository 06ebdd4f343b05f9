// Stand-in for the Kingdee Cosmic platform: what a list plug-in sees of an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    ControlFilters getControlFilters();
}
