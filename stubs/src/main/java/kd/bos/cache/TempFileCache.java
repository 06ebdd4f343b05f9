// Stand-in for the Kingdee Cosmic platform: keeps files for download for a while and gives their url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

import kd.bos.host.Files;

public class TempFileCache {
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return Files.put(name, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
