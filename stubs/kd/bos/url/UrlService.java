// Stand-in for the Cosmic platform's UrlService: the full download url of an attachment path (its path travels as the "path" parameter).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return "http://localhost/attachment/download.do?path=" + path;
    }
}
