/*
 * Caches summed index values in a distributed cache region as plain decimal strings, keyed by
 * index ID and a condition key. Each index also keeps a newline-joined list of its value keys so
 * that all of its values can be dropped together. putValue writes the value and then rewrites that
 * list. clearCache walks the index and its descendants, removing every listed value key and the
 * list itself. Both writers are synchronized on the class, so within one JVM a put and a clear
 * cannot interleave their read-modify-write of a key list. Entries expire after TIMEOUT_SECONDS.
 */
package kd.macc.faf.fas.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 指标计算结果缓存：缓存基础指标按取数条件汇总的值，避免重复查询模型数据表；模型数据变化后需清除缓存
 */
public class FAFCalcCacheServiceHelper {

    private static final Log logger = LogFactory.getLog(FAFCalcCacheServiceHelper.class);

    private static final String CACHE_REGION = "macc-faf-fascalc";
    private static final String VALUE_PREFIX = "fas_calc_value:";
    private static final String KEYS_PREFIX = "fas_calc_keys:";
    /**
     * A condition key must not contain a newline, because readKeys splits the stored list on this
     * separator.
     */
    private static final String KEY_SEPARATOR = "\n";

    /**
     * 缓存有效期（秒）
     */
    private static final int TIMEOUT_SECONDS = 1800;

    /**
     * 取缓存的指标值
     * @param indexId 指标ID
     * @param conditionKey 取数条件的标识
     * @return 缓存的值，未缓存时为null
     */
    public static BigDecimal getValue(Long indexId, String conditionKey) {
        String value = getCache().get(valueKey(indexId, conditionKey));
        // A blank or absent entry counts as a miss and returns null, while a cached zero comes
        // back as "0", meaning BigDecimal zero.
        return StringUtils.isBlank(value) ? null : new BigDecimal(value);
    }

    /**
     * 缓存指标值，并记录在指标的缓存键中以便清除
     * @param indexId 指标ID
     * @param conditionKey 取数条件的标识
     * @param value 指标值，为null时不缓存
     */
    public static synchronized void putValue(Long indexId, String conditionKey, BigDecimal value) {
        if (value == null) {
            return;
        }
        DistributeSessionlessCache cache = getCache();
        String valueKey = valueKey(indexId, conditionKey);
        // toPlainString avoids exponent text, so 1.5E+3 is stored as "1500" and parses back to the
        // same value.
        cache.put(valueKey, value.toPlainString(), TIMEOUT_SECONDS);
        Set<String> keys = readKeys(cache, indexId);
        // 每次缓存值都重写键列表，使其有效期不短于值
        keys.add(valueKey);
        // The keys {A, B} are stored as the single string "A\nB" under the key list for the index
        // ID.
        cache.put(KEYS_PREFIX + indexId, String.join(KEY_SEPARATOR, keys), TIMEOUT_SECONDS);
    }

    /**
     * 清除指标及其公式直接、间接引用的各指标的全部计算结果缓存
     * @param fasIndex 指标的计算模型
     */
    public static synchronized void clearCache(FAFIndex fasIndex) {
        if (fasIndex == null) {
            return;
        }
        List<FAFIndex> indexes = new ArrayList<>();
        indexes.add(fasIndex);
        // Values cached for each index returned by getDescendants are removed too, not only those
        // of the given index.
        indexes.addAll(fasIndex.getDescendants());
        DistributeSessionlessCache cache = getCache();
        int count = 0;
        for (FAFIndex index : indexes) {
            Set<String> keys = readKeys(cache, index.getId());
            for (String key : keys) {
                cache.remove(key);
            }
            cache.remove(KEYS_PREFIX + index.getId());
            // The count is the number of keys listed, which can include keys whose values had
            // already expired.
            count += keys.size();
        }
        logger.info("[faf] clear fas index calculation cache of " + fasIndex.getNumber() + ", " + count + " values removed");
    }

    private static Set<String> readKeys(DistributeSessionlessCache cache, Long indexId) {
        String keys = cache.get(KEYS_PREFIX + indexId);
        Set<String> result = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(keys)) {
            // LinkedHashSet keeps the stored order and drops any repeated key.
            result.addAll(Arrays.asList(keys.split(KEY_SEPARATOR)));
        }
        return result;
    }

    private static String valueKey(Long indexId, String conditionKey) {
        // For example, index 42 with condition "c1" gives "fas_calc_value:42:c1".
        return VALUE_PREFIX + indexId + ':' + conditionKey;
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }
}
