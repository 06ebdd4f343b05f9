/*
 * Exercises the faf_expression editor, whose behaviour is chosen by the class named in the
 * PROXY_CLASS custom parameter. The tests cover three such proxies: a formula proxy, a report item
 * proxy and a condition verification proxy. The editor also receives an entity number, a JSON tree
 * of items for its tv_fields tree, and an analysismodel JSON. Tests click tree nodes and operator
 * buttons and then read fdescription, fexpression, the JSON return data, the filter grid columns
 * or the lookup results.
 */
package kd.macc.faf.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class FAFConditionEditTest {

    /**
     * A root node holds item A01 and group G1, and G1 holds items A.02 and A03. Leaf nodes carry
     * their code in data and their code plus name in text, while the group node has no data.
     */
    static final String ITEM_TREE = "{\"id\":\"root\",\"text\":\"报表项目\",\"children\":["
            + "{\"id\":\"A01\",\"parentid\":\"root\",\"text\":\"A01 收入\",\"data\":\"A01\"},"
            + "{\"id\":\"G1\",\"parentid\":\"root\",\"text\":\"G1 成本类\",\"children\":["
            + "{\"id\":\"A.02\",\"parentid\":\"G1\",\"text\":\"A.02 成本\",\"data\":\"A.02\"},"
            + "{\"id\":\"A03\",\"parentid\":\"G1\",\"text\":\"A03 费用\",\"data\":\"A03\"}]}]}";

    /**
     * The entity may be null for proxies that do not read an entity. The fixed analysismodel value
     * is the one the condition test relies on when it expects the region lookup to be limited.
     */
    static FormView expression(Host host, String proxy, String entity, String treeNodes) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_expression");
        parameter.setCustomParam("PROXY_CLASS", proxy);
        parameter.setCustomParam("entitynumber", entity);
        parameter.setCustomParam("treenodes", treeNodes);
        parameter.setCustomParam("analysismodel", "{\"region\":\"601\"}");
        return host.open(parameter);
    }

    @Test
    void formulaProxyBuildsTheExpressionAndReturnsIt() {
        Host host = new Host();
        FormView view = expression(host, "kd.macc.faf.verification.FAFIncomeProxy", null, ITEM_TREE);
        TreeView tree = view.getControl("tv_fields");

        // Pressing OK on an empty formula is refused with a tip asking for the expression.
        view.click("btnok");
        assertTrue(host.output().contains("faf_expression: tip: 请输入公式表达式。"));
        // Builds A01 - A03, then backspace removes the whole A03 item rather than one character,
        // so that adding A.02 gives A01-A.02. fdescription shows the item names, while the
        // returned expression keeps the codes.
        tree.click("A01");
        view.click("btnsubtraction");
        tree.click("A03");
        view.click("backspace");
        tree.click("A.02");
        assertEquals("收入-成本", view.getModel().getValue("fdescription"));
        view.click("btnok");

        @SuppressWarnings("unchecked")
        Map<String, String> returned = JSON.parseObject((String) view.getReturnData(), Map.class);
        assertEquals("A01-A.02", returned.get("expression"));
    }

    @Test
    void reportItemProxyInsertsAGroupAsTheSumOfItsItems() {
        Host host = new Host();
        FormView view = expression(host, "kd.macc.faf.verification.FAFReportItemProxy", null, ITEM_TREE);

        ((TreeView) view.getControl("tv_fields")).click("G1");

        // Clicking group G1 inserts the sum of its items in brackets. Collapsing whitespace makes
        // the check independent of the spacing around the plus sign.
        assertEquals("(A.02 + A03)", ((String) view.getModel().getValue("fexpression")).replaceAll("\\s+", " "));
        ((Search) view.getControl("searchap")).enter("没有");
        // A search text that matches no node gives a no-results tip.
        assertTrue(host.output().contains("faf_expression: tip: 查无结果。"));
    }

    @Test
    void conditionProxyOffersBalanceColumnsAndLimitsAssistantData() {
        // Registers an entity fafm_sales whose region field refers to assistant data, so the
        // region lookup can be checked.
        Host host = HostData.host("/mapping-data.json");
        host.register(JSON.parseArray("[{\"number\": \"fafm_sales\", \"name\": \"销售\", \"type\": \"bill\","
                + " \"fields\": {\"region\": \"basedata:bos_assistantdata_detail|区域\"}}]"));
        String proxy = "kd.macc.faf.verification.FAFConditionVerificationProxy";
        FilterGrid balance = expression(host, proxy, "gl_balance", ITEM_TREE).getControl("ffiltergrid");
        // For gl_balance, the filter grid is expected to offer only the account number and name
        // columns.
        assertEquals("[account.number, account.name]", balance.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()).toString());

        FilterGrid sales = expression(host, proxy, "fafm_sales", ITEM_TREE).getControl("ffiltergrid");
        // With the helper's analysismodel parameter, the region lookup offers only records 301 and
        // 302. The same lookup in GetValByConditionFormPluginTest, which passes no model, offers
        // three.
        List<DynamicObject> offered = sales.f7("region.number");
        assertEquals("301,302", offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }
}
