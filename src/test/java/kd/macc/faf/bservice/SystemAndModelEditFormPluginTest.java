/*
 * Tests the edit plugin for forms tied to an analysis system and model. A plain open of
 * faf_datacheckrule is refused with the licence message. A bill bound through BillShowParameter
 * opens, but its model F7 offers nothing until a system is set.
 */
package kd.macc.faf.bservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class SystemAndModelEditFormPluginTest {

    @Test
    void openingIsRefusedWithTheLicenceMessage() {
        Host host = HostData.host();

        // open returns null when refused, and the refusal is the first output line.
        assertNull(host.open("faf_datacheckrule"));
        assertTrue(host.output().get(0).startsWith("faf_datacheckrule: refused: 没有应用“faf”中“faf_datacheckrule”的许可"));
    }

    @Test
    void modelF7NeedsASystemAndOffersOnlyItsPeriodModels() {
        Host host = HostData.host();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("faf_datacheckrule");
        FormView view = host.bind(parameter);

        // While system is empty, f7 returns null and shows a tip. Once system 1 is set, only model
        // 10 is offered.
        assertNull(view.f7("model", -1));
        assertTrue(host.output().contains("faf_datacheckrule: tip: 请先选择“分析体系”。"));

        view.getModel().setValue("system", 1L);
        List<DynamicObject> offered = view.f7("model", -1);
        assertEquals("10", offered.stream().map(m -> String.valueOf(m.getPkValue())).collect(Collectors.joining(",")));
    }
}
