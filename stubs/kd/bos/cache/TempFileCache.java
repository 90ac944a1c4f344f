// Stand-in for the Cosmic platform's TempFileCache: saves bytes or a stream as a temporary file and returns its download url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    TempFileOutput newOutput(String name, int timeoutSeconds);
}
