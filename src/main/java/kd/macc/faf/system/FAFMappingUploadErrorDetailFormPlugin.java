/*
 * Shows the failed rows of a mapping-data upload in a modal form and lets the user download them
 * as an Excel file. The static open method serializes the failed rows to JSON under the
 * errorDetails custom parameter. When the form creates its data, afterCreateNewData parses them
 * back and writes each failure message into the entryentity grid. The download toolbar item later
 * builds the workbook from whatever rows that grid holds, writes it to a temporary file, puts the
 * file in the temp file cache and sends its URL to the browser.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.dto.MappingDataUploadDTO.FailedRowData;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 映射关系上传错误详情单据
 */
public class FAFMappingUploadErrorDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Used only to log stream close failures in download; those failures are not rethrown.
     */
    private final static Log logger = LogFactory.getLog(FAFMappingUploadErrorDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏点击事件监听
        this.addItemClickListeners("advcontoolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Parses the list that open stored as JSON, so the form only has data when opened through
        // open or with the same parameter.
        List<FailedRowData> failDataRows = getFailDataRows();
        initErrorInfoEntry(failDataRows);
    }


    /**
     * 初始化错误信息分录
     */
    private void initErrorInfoEntry(List<FailedRowData> failDataRows) {
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // The grid is filled between beginInit and endInit, so the model is in initialization mode
        // while the values are written.
        model.beginInit();

        // Returns the indexes of the newly created rows in order, so newRows[i] pairs with
        // failDataRows.get(i). For example, 3 failures give 3 rows, and each row's error_info
        // holds that row's fail message.
        int[] newRows = model.batchCreateNewEntryRow("entryentity", failDataRows.size());
        DynamicProperty errorInfo = entryEntity.getDynamicObjectType().getProperty("error_info");
        for(int i = 0; i < newRows.length; i++) {
            errorInfo.setValueFast(entryEntity.get(newRows[i]), failDataRows.get(i).getFailMessage());
        }

        model.endInit();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the download item is handled; other toolbar items just get the base behaviour.
        if("download".equals(itemKey)){
            download();
        }
    }

    /**
     * 下载
     */
    private void download() {
        OutputStream fos = null;
        FileInputStream fis = null;
        try {
            // The workbook is built from the grid's current rows, not from the custom parameter.
            SXSSFWorkbook workbook = buildWorkBook();
            // A random UUID is used as the file prefix, so concurrent downloads do not write to
            // the same temporary file.
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            // The file is saved in the temp file cache under a localized file name, with a timeout
            // argument of 60. The returned URL is what the browser downloads, so the local temp
            // file is no longer needed after this call.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(ResManager.loadKDString("映射关系上传错误详情.xlsx", "FAFMappingUploadErrorDetailFormPlugin_2", "macc-faf-formplugin"), fis,60);
            fis.close();
            fos.close();
            workbook.dispose();
            FileUtils.deleteQuietly(temp);
            this.getView().download(url);
        } catch (Exception e) {
            // Any failure in building, writing or caching is rethrown as a business exception that
            // carries the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Streams are closed again here so they are released on the exception path too. Close
            // errors are only logged, so they never hide an earlier exception.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * 构建workbook
     */
    private SXSSFWorkbook buildWorkBook(){
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet("sheet1");
        // 标题行
        SXSSFRow titleRow = getRow(sheet, 0);
        // Row 0 is a header cell with a grey solid fill. Its text is the localized error-info
        // title.
        createCell(titleRow,  0,  getCellStyle(workbook, false, true)).setCellValue(ResManager.loadKDString("错误信息", "FAFMappingUploadErrorDetailFormPlugin_1", "macc-faf-formplugin"));
        // 明细行
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for(int i =0; i < entryEntity.size(); i++) {
            // Data rows are offset by one for the header: grid row i goes to sheet row i + 1, all
            // in column 0.
            SXSSFRow row = getRow(sheet, i + 1);
            String errorInfo = entryEntity.get(i).getString("error_info");
            createCell(row,  0,  getCellStyle(workbook, false, false)).setCellValue(errorInfo);
        }
        return workbook;
    }

    /**
     * 设置样式
     */
    private CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // A new style is created on every call. isHighLight adds a red font and the text format
        // "@", and isDefaultCell adds a grey 25% solid fill. The callers in this class always pass
        // false for isHighLight.
        CellStyle cs = workbook.createCellStyle();
        cs.setAlignment(getAlignment("default"));
        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    /**
     * Maps a name to a POI alignment by its uppercased enum name. A name that is not a constant,
     * such as "default", or a null name falls back to GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Returns the existing row at index r, or creates it when the sheet has none there.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 创建单元格并设置样式
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }




    /**
     * 获取全部失败的行数据
     */
    private List<FailedRowData> getFailDataRows() {
        return JSON.parseObject((String) this.getView().getFormShowParameter().getCustomParam("errorDetails"), new TypeReference<List<FailedRowData>>() {
        });
    }

    /**
     * 弹出展示
     */
    public static void open(IFormView view, List<FailedRowData> failedDataRows) {
        // Opens the form pa_mappinguploaderrdetail as a modal dialog, passing the failed rows as a
        // JSON string that getFailDataRows reads back.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_mappinguploaderrdetail");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情", "FAFMappingUploadErrorDetailFormPlugin_0", "macc-faf-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("errorDetails", JSON.toJSONString(failedDataRows));
        view.showForm(formShowParameter);
    }

}
