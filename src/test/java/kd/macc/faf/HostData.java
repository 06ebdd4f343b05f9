/*
 * Builds Host instances for tests from a JSON resource on the classpath. The metadata array is
 * registered with a new Host first. The remaining top-level keys, one per entity, are then loaded
 * as data, so each test starts from known records.
 */
package kd.macc.faf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * 测试数据
 */
public final class HostData {

    private HostData() {
    }

    /**
     * 新建宿主并载入测试数据
     * @return 宿主
     */
    public static Host host() {
        return host("/host-data.json");
    }

    /**
     * 新建宿主并载入测试数据：metadata 为运行时实体，其余为各实体的数据
     * @param resource 测试数据文件
     * @return 宿主
     */
    public static Host host(String resource) {
        Host host = new Host();
        // A read failure is rethrown as an unchecked IllegalStateException, so callers need no
        // throws clause.
        try (InputStream in = HostData.class.getResourceAsStream(resource)) {
            JSONObject data = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            host.register(data.getJSONArray("metadata"));
            // Metadata is removed before load so that load receives only the per-entity data keys.
            data.remove("metadata");
            host.load(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return host;
    }
}
