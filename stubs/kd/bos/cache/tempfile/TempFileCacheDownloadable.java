// Stand-in for the Cosmic platform's TempFileCacheDownloadable: reads back a temporary file by the configKey/id of its url.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    /** The saved file, or null when it does not exist or has expired. */
    Content get(String configKey, String id);

    interface Content {

        String getFilename();

        long getSize();

        InputStream getInputStream();
    }
}
