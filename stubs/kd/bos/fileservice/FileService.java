// Stand-in for the Cosmic platform's FileService: the attachment file store (here a local folder), files addressed by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** The content of the file at the path; throws when there is none. */
    InputStream getInputStream(String path);

    /** Host-internal: stores the content at the path (replacing any) and returns the path. */
    String upload(String path, InputStream in);
}
