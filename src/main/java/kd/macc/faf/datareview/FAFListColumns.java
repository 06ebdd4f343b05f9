/*
 * Builds the report's column list from the columns configured on the form plus the fields chosen
 * in fAFReportAnalysisModel. Configured report_* columns are dropped unless the model selects
 * them. Each chosen field that has no configured column is generated as a text, decimal measure or
 * combo column. fAFReportAnalysisModel must be set before getColumns runs, or it throws.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.enums.DimensionTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

public abstract class FAFListColumns extends AbstractReportListDataPlugin {
    /**
     * Configured columns with these keys are kept only when the model's chosen fields include
     * them.
     */
    private final String [] existNumbers = new String []{"report_period_number", "report_period_name", "report_org_number", "report_org_name", "report_account_number", "report_account_name", "report_daterange"};
    // 这些字段使用维度名作为标题
    private final String [] useDimName = {"report_daterange"};

    /**
     * Package-private and null until assigned, so the assignment must come before getColumns.
     */
    FAFReportAnalysisModel fAFReportAnalysisModel = null;

    @Override
    public final List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        if (fAFReportAnalysisModel == null) {
            throw new KDBizException(ResManager.loadKDString("查询条件未初始化，请联系管理员","FAFListColumns_0","macc-faf-formplugin", new Object[0]));
        }
        Set<String> containKey = new HashSet<>(columns.size());
        List<AbstractReportColumn> finallyColumns = new ArrayList<>(columns.size());

        List<FAFReportAnalysisModel.Field> selectFields2List = fAFReportAnalysisModel.getColumnNumbers();
        // Maps enumerated dimensions by number to supply combo items. Collectors.toMap throws
        // IllegalStateException if two chosen fields share a number, and the same applies to
        // nameByNumber.
        Map<String, FAFReportAnalysisModel.Dimension> enums = selectFields2List.stream().filter(p -> p instanceof FAFReportAnalysisModel.Dimension).map(p -> (FAFReportAnalysisModel.Dimension)p).filter(p -> p.dimensionTypeEnum == DimensionTypeEnum.DENUMS).collect(Collectors.toMap(FAFReportAnalysisModel.Field::getNumber, p -> p));

        Map<String, String> nameByNumber = selectFields2List.stream().collect(Collectors.toMap(FAFReportAnalysisModel.Field::getNumber, FAFReportAnalysisModel.Field::getName));
        this.setProgress(10);
        for(AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn)column).getFieldKey();
                containKey.add(fieldKey);
                // A configured report_org_number column, for example, is skipped when org is not
                // chosen. Its key still goes into containKey, so the loop below does not add it
                // back.
                if (ArrayUtils.contains(this.existNumbers, fieldKey) && !nameByNumber.containsKey(fieldKey)) {
                    continue;
                }

                // For listed keys such as report_daterange, the configured caption is replaced by
                // the dimension's name.
                if (ArrayUtils.contains(this.useDimName, fieldKey) && nameByNumber.containsKey(fieldKey)) {
                    column.setCaption(new LocaleString(nameByNumber.get(fieldKey)));
                }

                finallyColumns.add(column);
            }
        }
        // Progress moves 10, 20, 30 across the three stages of column building.
        this.setProgress(20);
        // 根据已选择的字段,补充未配置的字段显示
        selectFields2List.forEach(p -> {
            String number = p.getNumber();
            String name = p.getName();
            boolean measure = false;
            if (p instanceof FAFReportAnalysisModel.Measure) {
                measure = true;
            }
            // Only chosen fields that have no configured ReportColumn are generated here.
            if (!containKey.contains(number)) {
                if (enums.containsKey(number)) {
                    List<FAFReportAnalysisModel.Field> entry = enums.get(number).entry;
                    // Each enumerated value becomes a combo item with its number as the value and
                    // its name as the caption.
                    List<ValueMapItem> valueMapItems = entry.stream().map(x -> new ValueMapItem(null, x.number, new LocaleString(x.name))).collect(Collectors.toList());
                    finallyColumns.add(addComboReportColumn(number, name, valueMapItems));
                } else {
                    finallyColumns.add(addReportColumn(number, name, measure));
                }
            }
        });
        this.setProgress(30);
        return finallyColumns;
    }




    /**
     * Measures become right-aligned formatted decimal columns, with the scale taken from the
     * model's precision map under the same key. Everything else becomes plain text.
     */
    private ReportColumn addReportColumn(String columnKey, String columnCaption, boolean isMeasure) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        if (isMeasure) {
            col.setNeedFormat(true);
            Map<String, Integer> precisionOfMeasure = fAFReportAnalysisModel.getPrecisionOfMeasure();
            col.setScale(precisionOfMeasure.get(columnKey));
            col.setFieldType("decimal");
            CellStyle cellStyle = new CellStyle();
            cellStyle.setTextAlign("right");
            col.setStyle(cellStyle);
        } else {
            col.setFieldType("text");
        }
        return col;
    }

    /**
     * The combo items are only set when the list is non-empty. The column is right-aligned like
     * measure columns.
     */
    private ReportColumn addComboReportColumn(String columnKey, String columnCaption, List<ValueMapItem> valueMapItems) {
        ComboReportColumn col = new ComboReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        if(!CollectionUtils.isEmpty(valueMapItems)) {
            col.setComboItems(valueMapItems);
        }
        CellStyle cellStyle = new CellStyle();
        cellStyle.setTextAlign("right");
        col.setStyle(cellStyle);
        col.setFieldType("combofield");
        return col;
    }


}
