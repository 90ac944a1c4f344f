// Stand-in for the Cosmic platform's HttpClientUtils: HTTP POST of JSON; the stand-in host only reaches local addresses.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    /** POSTs the JSON body and returns the response text; refuses any address that is not this machine. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        URL target = new URL(url);
        String host = target.getHost();
        if (!"localhost".equalsIgnoreCase(host) && !host.matches("127\\.\\d+\\.\\d+\\.\\d+") && !"[::1]".equals(host) && !"::1".equals(host)) {
            throw new IOException("No network on the stand-in host: " + url);
        }
        HttpURLConnection con = (HttpURLConnection) target.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (header != null) {
                header.forEach(con::setRequestProperty);
            }
            try (OutputStream os = con.getOutputStream()) {
                os.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
                String body = read(in);
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " from " + url + ": " + body);
                }
                return body;
            }
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
