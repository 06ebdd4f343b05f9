// Stand-in for the Kingdee Cosmic platform: reads files of the file service by url.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.host.Files;

public class FileService {
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(Files.get(url));
    }
}
