/*
 * Computes the dimension hash of model data rows. queryModelHashDimension lists the model's
 * dimension numbers in entry order, and calculateDimHash reads those numbers as field keys of a
 * data row. Because the hash depends on the order of the list, every row of one model must be
 * hashed with the same list. isModelContainsDimHash tells whether the table entity has the dimhash
 * field at all, and is false for an entity with no metadata.
 */
package kd.macc.faf.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 模型数据的维度哈希（dimhash）工具：按模型全部维度的值计算，与汇总数据的维度哈希算法一致
 */
public class AnalysisModelHashUtil {

    private static final String FIELD_DIMHASH = "dimhash";

    /**
     * 参与维度哈希的维度编码（小写）：模型的全部维度，按维度分录顺序
     * @param analysisModel 分析模型（含维度分录）
     */
    public static List<String> queryModelHashDimension(DynamicObject analysisModel) {
        // Lowercased with the English locale so the numbers match field keys whatever the server
        // locale; an entry row with no dimension throws NullPointerException.
        return analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .map(row -> row.getDynamicObject("dimension").getString("number").toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toList());
    }

    /**
     * 模型数据表实体是否有维度哈希字段
     * @param entityNumber 模型数据表（汇总表或明细表）实体标识
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return MetadataDao.checkNumber(entityNumber)
                && EntityMetadataCache.getDataEntityType(entityNumber).getProperty(FIELD_DIMHASH) != null;
    }

    /**
     * 计算一行数据的维度哈希：各维度值（基础资料取其ID）组成的列表文本的 CRC32 校验码
     * @param data 模型数据
     * @param dimensionNumbers 参与维度哈希的维度编码
     * @return 维度哈希
     */
    public static String calculateDimHash(DynamicObject data, List<String> dimensionNumbers) {
        List<Object> values = new ArrayList<>(dimensionNumbers.size());
        for (String number : dimensionNumbers) {
            Object value = data.get(number);
            // Basedata values contribute their primary key, so the hash depends only on which
            // record is referenced.
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        // The list text, e.g. "[1001, 2002]" for two ids, is UTF-8 encoded and CRC32-checked, and
        // the unsigned result is returned as decimal text.
        return String.valueOf(CRC32CodeUtils.encode(values.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
