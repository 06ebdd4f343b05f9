/*
 * Checks that SafeAbstractFormPlugin catches exceptions thrown from a subclass's clickSafe and
 * itemClickSafe and shows them instead of letting them escape. A BizTipException is shown as a tip
 * and an IllegalStateException as an error. In both cases the form remains the current view.
 */
package kd.macc.faf.absplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.exception.BizTipException;

class SafeAbstractFormPluginTest {

    /** 子类事件抛出异常的插件 */
    public static class FailingPlugin extends SafeAbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btnok");
            addItemClickListeners("toolbarap");
        }

        @Override
        public void clickSafe(EventObject evt) {
            throw new BizTipException("请先选择分析模型。");
        }

        @Override
        public void itemClickSafe(ItemClickEvent evt) {
            throw new IllegalStateException("模型表不存在");
        }
    }

    @Test
    void exceptionsOfEventsShowAsNoticesAndTheFormStaysOpen() {
        Host host = new Host();
        FormView view = host.open("test_safeform");

        view.click("btnok");
        view.itemClick("toolbarap", "bar_refresh");

        assertTrue(host.output().contains("test_safeform: tip: 请先选择分析模型。"));
        assertTrue(host.output().contains("test_safeform: error: 模型表不存在"));
        // assertSame shows that neither exception closed or replaced the form. The last-line check
        // shows that nothing was output after the item-click error.
        assertSame(view, host.current());
        assertEquals("test_safeform: error: 模型表不存在", host.output().get(host.output().size() - 1));
    }
}
