// Stand-in for the Kingdee Cosmic platform: the file service and temporary file cache, in memory; urls name the files.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Files {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    private Files() {
    }

    /** Keeps a file and gives its url, which ends with the file's name. */
    public static synchronized String put(String name, byte[] content) {
        String url = "/tempfile/" + UUID.randomUUID() + "/" + name;
        FILES.put(url, content);
        return url;
    }

    public static synchronized byte[] get(String url) {
        byte[] content = FILES.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        return content;
    }
}
