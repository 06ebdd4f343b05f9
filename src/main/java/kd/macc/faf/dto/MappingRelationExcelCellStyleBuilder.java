/*
 * Hands out the four combinations of red-text and grey-fill cell styles for one POI workbook. Each
 * style is created on first request and reused afterwards.
 */
package kd.macc.faf.dto;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 映射关系Excel模板的单元格样式
 * 同一工作簿中每种样式只创建一次，供各单元格共用（工作簿中的样式数量有上限）
 */
public class MappingRelationExcelCellStyleBuilder {

    private Workbook workbook;
    // 下标：是否高亮 * 2 + 是否标题单元格
    private final CellStyle[] cellStyles = new CellStyle[4];

    /**
     * 取单元格样式
     * @param workbook 工作簿
     * @param isHighLight 是否高亮：红色字体、文本格式（必填列标题、填写说明）
     * @param isDefaultCell 是否标题单元格：灰色底纹（方案、维度标题行）
     * @return 该工作簿中的样式
     */
    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // A style belongs to the workbook that created it. Passing a different workbook, compared
        // by identity, clears the cache so no style from the old workbook is reused.
        if (this.workbook != workbook) {
            this.workbook = workbook;
            for (int i = 0; i < cellStyles.length; i++) {
                cellStyles[i] = null;
            }
        }
        // A highlighted title cell gives 2 + 1 = 3; a plain body cell gives 0.
        int index = (isHighLight ? 2 : 0) + (isDefaultCell ? 1 : 0);
        if (cellStyles[index] == null) {
            cellStyles[index] = createCellStyle(workbook, isHighLight, isDefaultCell);
        }
        return cellStyles[index];
    }

    private static CellStyle createCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        CellStyle cellStyle = workbook.createCellStyle();
        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cellStyle.setFont(font);
            // "@" is Excel's text format, so entries in these cells stay as typed and are not
            // turned into numbers or dates.
            cellStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cellStyle;
    }
}
