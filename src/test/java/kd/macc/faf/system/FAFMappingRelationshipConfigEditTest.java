/*
 * Tests the pa_mappingrelationship bill and its embedded value grid pa_anasystemmappingsett. A new
 * bill takes its system from anaSystemId, offers that system's dimensions, and refuses identical
 * source and target sets. Saving validates the value rows and stores each as JSON. The bill also
 * exchanges rows with Excel files through template download and upload. host, newRelationship and
 * subPage are shared with FAFMappingRelationshipConfigSettingEditTest. workbook builds an upload
 * file laid out like the downloaded template.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.host.Files;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class FAFMappingRelationshipConfigEditTest {

    static Host host() {
        return HostData.host("/mapping-data.json");
    }

    /**
     * A BillShowParameter carrying anaSystemId 1 opens a new bill; the number MR2 is set before
     * the bill is returned.
     */
    static FormView newRelationship(Host host) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_mappingrelationship");
        parameter.setCustomParam("anaSystemId", 1L);
        FormView view = host.open(parameter);
        view.getModel().setValue("number", "MR2");
        return view;
    }

    /**
     * The value grid is looked up by form id across the host, not through the bill, so a host
     * holding two such pages would return whichever find picks.
     */
    static FormView subPage(Host host) {
        return host.find("pa_anasystemmappingsett");
    }

    @Test
    void newRelationshipGetsTheSystemAndDimensionsComeFromIt() {
        Host host = host();
        FormView view = newRelationship(host);

        assertEquals(1L, ((DynamicObject) view.getModel().getValue("anasystem")).getPkValue());
        assertTrue(host.output().contains("pa_mappingrelationship: enable false [anasystem]"));
        // With no dimensions chosen, the sub page shows its empty panel, and the system field is
        // locked.
        assertTrue(host.output().contains("pa_anasystemmappingsett: visible true [emptyflex]"));
        List<DynamicObject> offered = view.f7("sourcedim", -1);
        assertEquals("11,14,15,16", offered.stream().map(d -> String.valueOf(d.getPkValue())).collect(Collectors.joining(",")));
    }

    @Test
    void identicalSourceAndTargetAreRefusedAndSystemChangeClearsThem() {
        Host host = host();
        FormView view = newRelationship(host);
        view.getModel().setValue("sourcedim", new Object[]{11L, 14L});

        // The target set {14, 11} holds the same members as the source set {11, 14}, so order does
        // not matter. The tip is shown, the target is cleared and no value rows remain. Clearing
        // anasystem afterwards empties the source as well.
        view.getModel().setValue("targetdim", new Object[]{14L, 11L});

        assertTrue(host.output().contains("pa_mappingrelationship: tip: 源维度与目标维度完全相同，请重新选择。"));
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(((List<?>) view.getModel().getValue("targetdim")).isEmpty());
        view.getModel().setValue("anasystem", null);
        assertTrue(((List<?>) view.getModel().getValue("sourcedim")).isEmpty());
    }

    @Test
    void saveChecksTheValueRowsAndStoresThemAsJson() {
        Host host = host();
        FormView view = newRelationship(host);
        view.getModel().setValue("sourcedim", new Object[]{11L});
        // These picks give the grid the columns source_material, target_region and target_channel
        // used below.
        view.getModel().setValue("targetdim", new Object[]{14L, 15L});

        // A save with no value rows stops with a tip.
        view.invokeOperation("save");
        assertTrue(host.output().contains("pa_mappingrelationship: tip: 请至少添加一行映射值分录。"));

        FormView sub = subPage(host);
        sub.getModel().createNewEntryRow("entryentity");
        sub.getModel().createNewEntryRow("entryentity");
        // Row 0 is complete while row 1 has no source, so the message names row 2, counting from
        // one.
        sub.getModel().setValue("source_material", 201L, 0);
        sub.getModel().setValue("target_region", 301L, 0);
        sub.getModel().setValue("target_channel", "直销", 0);
        view.invokeOperation("save");
        assertTrue(host.output().contains("pa_mappingrelationship: tip: 第2条映射关系源维度不能为空,请修改后再进行保存。"));

        // Both rows now hold source 201, so the duplicate message names rows 1 and 2.
        sub.getModel().setValue("source_material", 201L, 1);
        view.invokeOperation("save");
        assertTrue(host.output().contains("pa_mappingrelationship: tip: 第1条和第2条映射关系源维度重复,请修改后再进行保存。"));

        // Once the sources differ, the save succeeds. Each row is stored as JSON keyed by
        // dimension number: base data by id, such as 201 and 301, and text as a string. The target
        // keys follow column order.
        sub.getModel().setValue("source_material", 202L, 1);
        view.invokeOperation("save");
        DynamicObject saved = Store.load("pa_mappingrelationship", view.getModel().getDataEntity().getPkValue());
        assertEquals("{\"material\":201}", saved.getDynamicObjectCollection("entryentity").get(0).getString("sourcedimtext"));
        assertEquals("{\"region\":301,\"channel\":\"直销\"}", saved.getDynamicObjectCollection("entryentity").get(0).getString("targetdimtext"));
    }

    @Test
    void templateHasTheSchemeRowAndTheDimensionKeys() throws IOException {
        Host host = host();
        FormView view = host.open("pa_mappingrelationship", 41L);

        // The template for bill 41 (scheme MR1) has the scheme in row 0, the field keys in row 1,
        // captions in row 2, and the first saved value row from row 3.
        view.itemClick("tbmain", "download");

        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(Files.get(host.downloads().get(0))))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertTrue(sheet.getRow(0).getCell(0).getStringCellValue().contains("MR1"));
            assertEquals("material.number,material.name,region.number,region.name,channel", cells(sheet.getRow(1)));
            assertEquals("M001,钢材,R01,华东,直销", cells(sheet.getRow(3)));
        }
    }

    @Test
    void uploadAppendsGoodRowsAndReportsTheOthers() throws IOException {
        Host host = host();
        FormView view = host.open("pa_mappingrelationship", 41L);
        // Two data rows are uploaded against scheme MR1. One is appended, taking the two saved
        // rows to 3, and the other is counted as failed.
        String url = Files.put("upload.xlsx", workbook("MR1", Arrays.asList(
                new String[]{"M001", "", "R02", "", "电商"}, new String[]{"M009", "", "R01", "", "直销"})));

        ((Toolbar) view.getControl("tbmain")).upload(url);

        assertEquals(3, subPage(host).getModel().getEntryRowCount("entryentity"));
        assertTrue(host.output().contains("pa_mappinguploadresult: result_text = 文件上传部分成功：成功1条，失败1条。"));
        // The result dialog's detail opens the error form with the single failed row. Its download
        // is the host's first download, and its size is echoed in the output line.
        host.current().click("detail");
        FormView detail = host.current();
        assertEquals("pa_mappinguploaderrdetail", detail.getEntityId());
        assertEquals(1, detail.getModel().getEntryRowCount("entryentity"));
        detail.itemClick("advcontoolbarap", "download");
        assertTrue(host.output().contains("pa_mappinguploaderrdetail: download 映射关系上传错误详情.xlsx (" + Files.get(host.downloads().get(0)).length + " bytes)"));
    }

    @Test
    void uploadRefusesOtherFilesAndOtherTemplates() {
        Host host = host();
        FormView view = host.open("pa_mappingrelationship", 41L);
        Toolbar toolbar = view.getControl("tbmain");

        // A non-Excel extension is refused by file name. An Excel file whose scheme caption reads
        // MR9 is refused because it does not match the bill's MR1. Both errors are thrown out of
        // upload itself.
        KDBizException format = assertThrows(KDBizException.class, () -> toolbar.upload(Files.put("rules.txt", new byte[]{1})));
        assertEquals("文件格式错误,必须为xls或xlsx文件", format.getMessage());
        KDBizException template = assertThrows(KDBizException.class, () -> toolbar.upload(Files.put("other.xlsx",
                workbook("MR9", Arrays.asList(new String[][]{{"M001", "", "R02", "", "电商"}})))));
        assertEquals("导入规则模板与方案实体不一致,请从映射规则方案下载最新模板。", template.getMessage());
    }

    private static String cells(Row row) {
        StringBuilder s = new StringBuilder();
        // getLastCellNum is one past the last cell index, so every cell is read, and missing cells
        // become empty strings between the commas.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            s.append(i == 0 ? "" : ",").append(row.getCell(i) == null ? "" : row.getCell(i).toString());
        }
        return s.toString();
    }

    /** A filled template of relationship MR1: material number/name, region number/name, channel. */
    static byte[] workbook(String scheme, List<String[]> rows) {
        // Rows are shifted down by one so row 0 can hold the scheme caption. r runs over both
        // header rows first, then the data rows, so data starts at sheet row 3 as in the
        // downloaded template.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("映射方案: " + scheme);
            String[][] head = {{"material.number", "material.name", "region.number", "region.name", "channel"},
                    {"物料编码(源)", "物料名称(源)", "区域编码(目标)", "区域名称(目标)", "渠道(目标)"}};
            for (int r = 0; r < head.length + rows.size(); r++) {
                String[] values = r < head.length ? head[r] : rows.get(r - head.length);
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException is wrapped unchecked so callers, including the lambdas in
            // assertThrows, need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
