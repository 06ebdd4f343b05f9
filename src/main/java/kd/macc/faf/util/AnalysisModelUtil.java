/*
 * Derives the entity numbers of a model's table and detail table from a table number, and tells
 * whether such an entity is sharded.
 */
package kd.macc.faf.util;

import java.util.Locale;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 分析模型工具
 */
public class AnalysisModelUtil {

    /**
     * 由数据表编码得到模型数据表的实体标识
     * @param tableNumber 数据表编码
     */
    public static String buildEntityNumber(String tableNumber) {
        // The English locale keeps lowercasing stable on any server, e.g. PA_SUM1 becomes pa_sum1.
        return tableNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 由数据表编码（物理表名，如升级记录中的汇总表编码）得到模型数据表的实体标识，与 buildEntityNumber 一致
     * @param tableNumber 数据表编码
     */
    public static String getEntityNumberByTableNumber(String tableNumber) {
        return buildEntityNumber(tableNumber);
    }

    /**
     * 由数据表编码得到模型明细表的实体标识（模型数据表实体标识加 _d）
     * @param tableNumber 数据表编码
     */
    public static String buildDetailEntityNumber(String tableNumber) {
        // E.g. PA_SUM1 gives pa_sum1_d.
        return buildEntityNumber(tableNumber) + "_d";
    }

    /**
     * 模型数据表实体是否已做水平分表（分表后不能删除数据表）
     * @param entityNumber 实体标识
     */
    public static boolean isShardingEntity(String entityNumber) {
        // The metadata check comes first, so an entity that does not exist is reported as not
        // sharded.
        return MetadataDao.checkNumber(entityNumber) && ShardingConfig.isShardingEntity(entityNumber);
    }
}
