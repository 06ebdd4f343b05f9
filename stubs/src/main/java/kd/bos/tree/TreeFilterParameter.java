// Stand-in for the Kingdee Cosmic platform: the filter of a list's group tree.
package kd.bos.tree;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {
    private final QFilter filter;

    public TreeFilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
