package kd.macc.faf.util;

import java.util.zip.CRC32;

/**
 * CRC32 校验码工具
 */
public class CRC32CodeUtils {

    /**
     * 计算数据的 CRC32 校验码
     * @param bytes 数据（如字符串按UTF-8编码后的字节）
     * @return 校验码，0 ~ 2^32-1
     */
    public static long encode(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, bytes.length);
        return crc32.getValue();
    }
}
