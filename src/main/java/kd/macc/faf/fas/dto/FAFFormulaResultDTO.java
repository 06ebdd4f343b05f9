/*
 * Serializable carrier for the formula editor's result: formula, description, translation and the
 * common dimension ids, passed back to the index edit form.
 */
package kd.macc.faf.fas.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式计算编辑的结果：确认后回传给指标编辑界面
 */
public class FAFFormulaResultDTO implements Serializable {

    /**
     * Fixed version id, so serialized instances stay compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String formula;
    private String description;
    private String translation;
    /**
     * Starts as an empty list, so the getter returns null only after setDimensionIds(null).
     */
    private List<Long> dimensionIds = new ArrayList<>();

    /**
     * 公式表达式：以“[指标编码]”引用指标
     */
    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * 公式说明
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 公式翻译：指标编码换为指标名称后的公式
     */
    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    /**
     * 公式中各指标共同的维度ID，作为复合指标的维度
     */
    public List<Long> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<Long> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    @Override
    public String toString() {
        // Prints every field, with the id list rendered by its own toString.
        return "FAFFormulaResultDTO{formula=" + formula + ", description=" + description
                + ", translation=" + translation + ", dimensionIds=" + dimensionIds + '}';
    }
}
