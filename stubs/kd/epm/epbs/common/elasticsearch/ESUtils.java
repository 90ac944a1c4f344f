// Stand-in for the EPBS base module's ESUtils: reads text resources shipped on the classpath.
package kd.epm.epbs.common.elasticsearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ESUtils {

    private static final Log log = LogFactory.getLog(ESUtils.class);

    private ESUtils() {
    }

    /** The UTF-8 text of the classpath resource, or null when it does not exist. */
    public static String getResourceFileAsString(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (cl != null ? cl : ESUtils.class.getClassLoader()).getResourceAsStream(p)) {
            if (in == null) {
                log.warn("resource not found: " + p);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read resource " + p, e);
        }
    }
}
