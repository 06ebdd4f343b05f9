/*
 * Tests the shared list behaviour for rules tied to an analysis system and model. The list sets
 * default system and model filters and caches the chosen ids in the page cache under
 * _cache_filter_ keys. It passes the chosen ids to a new bill and follows a system chosen by
 * search.
 */
package kd.macc.faf.bservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class SystemAndModelCommonListTest {

    private static String rowIds(ListView list) {
        return list.getRows().stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(","));
    }

    @Test
    void listDefaultsToFirstEnabledSystemAndItsPeriodModels() {
        Host host = HostData.host();
        ListView list = host.list("faf_datacheckrule");

        // Of the two systems offered, system 1 is chosen, and model 10 is the only model offered
        // for it, so only rule 100 is listed. The host output is passed as the failure message.
        assertTrue(host.output().contains("faf_datacheckrule: filters system.id [1:体系一, 2:体系二] = [1]; "
                + "model.id [10:模型一] = [10]; "), String.join("\n", host.output()));
        assertEquals("1", list.getPageCache().get("_cache_filter_system.id"));
        assertEquals("10", list.getPageCache().get("_cache_filter_model.id"));
        assertEquals("100", rowIds(list));
    }

    @Test
    void newRuleFromListGetsTheChosenSystemAndModel() {
        Host host = HostData.host();
        ListView list = host.list("faf_datacheckrule");

        list.showBill(null);

        assertTrue(host.output().contains("faf_datacheckrule: shows faf_datacheckrule {\"system.id\":1,\"model.id\":10}"));
    }

    @Test
    void searchingAnotherSystemCachesItAndShowsItsRows() {
        Host host = HostData.host();
        ListView list = host.list("faf_datacheckrule");

        // Searching system 2 also moves the cached model to 30 and changes the rows to rule 101.
        list.search("system.id", "2");

        assertEquals("2", list.getPageCache().get("_cache_filter_system.id"));
        assertEquals("30", list.getPageCache().get("_cache_filter_model.id"));
        assertEquals("101", rowIds(list));
    }
}
