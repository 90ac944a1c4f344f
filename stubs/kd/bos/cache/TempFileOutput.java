// Stand-in for the Cosmic platform's TempFileOutput: a temporary file written piece by piece, then saved to a download url.
package kd.bos.cache;

import java.io.IOException;

public interface TempFileOutput {

    void write(byte[] data) throws IOException;

    void write(byte[] data, int offset, int length) throws IOException;

    String saveAsUrl() throws IOException;
}
