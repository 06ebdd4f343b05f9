/*
 * Tests the background model-upgrade task. The model list's resetentity action runs on a host
 * loaded from model-data. The host then gets an upgrade record for model 33 and rows in the
 * summary table fafm_cost, linked by detail-to-summary and source mapping records. For model 33
 * the upgrade is expected to do three things: move the linked rows into fafm_cost_d with their
 * summary link and source form, mark the record entry, and set the model version. A model absent
 * from the record makes the task fail.
 */
package kd.macc.faf.asynctask.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.macc.faf.HostData;

class BackGroupUpgradeTaskCreatorTest {

    /** Model 33's tables made by the model list, two detail rows still in its summary table and its upgrade record. */
    private static Host upgradable() {
        Host host = HostData.host("/model-data.json");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pa_analysismodel");
        host.open(list).itemClick("toolbarap", "resetentity");
        // Row 500 has collectstatus 1, and rows 511 and 512 have 0. Mappings 1 and 2 tie both of
        // those rows to summary 500, and mapping 3 gives row 511 the source number gl_voucher.
        host.load(JSON.parseObject("{\"faf_modelupgraderecord\": [{\"id\": 91, \"anasystem\": 1, "
                + "\"entryentity\": [{\"anamodel\": 33, \"summarytablenumber\": \"FAFM_COST\", \"upgradestatus\": \"0\"}]}], "
                + "\"fafm_cost\": [{\"id\": 500, \"org\": 1, \"period\": 202, \"amount\": 1500, \"collectstatus\": 1}, "
                + "{\"id\": 511, \"org\": 1, \"period\": 202, \"amount\": 1000, \"collectstatus\": 0}, "
                + "{\"id\": 512, \"org\": 1, \"period\": 202, \"amount\": 500, \"collectstatus\": 0}], "
                + "\"pa_detailsummarymapping\": [{\"id\": 1, \"summaryid\": 500, \"detailid\": 511, \"createtimestamp\": 100}, "
                + "{\"id\": 2, \"summaryid\": 500, \"detailid\": 512, \"createtimestamp\": 200}], "
                + "\"pa_sourcemodelmapping\": [{\"id\": 3, \"modeltableid\": 511, \"sourcenumber\": \"gl_voucher\", \"sourceentityid\": 9001}]}"));
        return host;
    }

    @Test
    void upgradeMovesTheDetailRowsWithTheirLinksAndRecordsTheModel() {
        Host host = upgradable();
        // The map key 1 is the analysis system named in the task output (体系一), and the list holds
        // the models to upgrade under it.
        BackGroupUpgradeTaskCreator.createBackGroundModelUpgradeTask(host.open("pa_analysismodel", 33L),
                Collections.singletonMap(1L, Arrays.asList(33L)));

        // Only row 500 remains in fafm_cost. Row 511 is found in fafm_cost_d with summaryid 500,
        // taken from its mapping, and sourceformid gl_voucher, taken from the source mapping.
        assertEquals("500", Store.rows("fafm_cost").stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.joining(",")));
        DynamicObject moved = Store.load("fafm_cost_d", 511L);
        assertEquals(500L, moved.getLong("summaryid"));
        assertEquals("gl_voucher", moved.getString("sourceformid"));
        assertEquals(2, Store.rows("fafm_cost_d").size());
        DynamicObject entry = Store.load("faf_modelupgraderecord", 91L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("2", entry.getString("upgradestatus"));
        // upgradecountinfact equals the two rows moved, and upgradestatus changes from "0" to "2".
        assertEquals(2, entry.getInt("upgradecountinfact"));
        assertEquals("1", Store.load("pa_analysismodel", 33L).getString("version"));
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_analysismodel: background task 体系一 COMPLETED")));
    }

    @Test
    void aModelWithoutItsUpgradeRecordFailsTheTask() {
        Host host = upgradable();
        // Model 31 has no entry in record 91, so the task is expected to end FAILED with the
        // message that the system or model to upgrade does not exist.
        BackGroupUpgradeTaskCreator.createBackGroundModelUpgradeTask(host.open("pa_analysismodel", 31L),
                Collections.singletonMap(1L, Arrays.asList(31L)));

        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_analysismodel: background task 体系一 FAILED")
                && line.contains("升级的分析体系或模型不存在")));
    }
}
