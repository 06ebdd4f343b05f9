// Stand-in for the Kingdee Cosmic platform: the basedata rows found for an imported row's cells; a plug-in may narrow them.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object rowMapper, Map<BasedataItem, List<Object>> searchResult) {
        super(rowMapper);
        this.searchResult = searchResult;
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
