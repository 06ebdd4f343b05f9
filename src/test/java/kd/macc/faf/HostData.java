package kd.macc.faf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

/**
 * 测试数据：分析体系、维度、模型、数据检查规则与数据源
 */
public final class HostData {

    private HostData() {
    }

    /**
     * 新建宿主并载入测试数据
     * @return 宿主
     */
    public static Host host() {
        Host host = new Host();
        try (InputStream in = HostData.class.getResourceAsStream("/host-data.json")) {
            host.load(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return host;
    }
}
