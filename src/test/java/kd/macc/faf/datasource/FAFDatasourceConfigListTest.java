/*
 * Tests the data source list on the default fixture, where 501 is a preset source and 502 is not.
 * Deleting refuses the preset one and lets an own one go, and copying a preset gives an own copy.
 */
package kd.macc.faf.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFDatasourceConfigListTest {

    @Test
    void deletingPresetDataSourcesIsRefusedNamingThem() {
        Host host = HostData.host();
        ListView list = host.list("pa_datasourceconfig");
        // A selection containing one preset source cancels the whole delete, so even 502 stays and
        // 2 rows remain.
        list.select(Arrays.asList(501L, 502L));

        list.invokeOperation("delete");

        assertTrue(host.output().contains("pa_datasourceconfig: tip: 预置数据源 总账余额(DS01) 不能被删除。"));
        assertTrue(host.output().contains("pa_datasourceconfig: operation delete cancelled"));
        assertEquals(2, list.getRows().size());
    }

    @Test
    void deletingOwnDataSourcesGoesOn() {
        Host host = HostData.host();
        ListView list = host.list("pa_datasourceconfig");
        list.select(Arrays.asList(502L));

        list.invokeOperation("delete");

        assertEquals(1, list.getRows().size());
        assertEquals(501L, list.getRows().get(0).getPkValue());
    }

    @Test
    void aCopyOfAPresetDataSourceIsOwn() {
        Host host = HostData.host();
        ListView list = host.list("pa_datasourceconfig");
        list.select(Arrays.asList(501L));

        // The copy keeps the name but has issystem "0", so unlike its source it can be deleted.
        list.invokeOperation("copy");

        assertEquals("总账余额", host.current().getModel().getValue("name"));
        assertEquals("0", host.current().getModel().getValue("issystem"));
    }
}
