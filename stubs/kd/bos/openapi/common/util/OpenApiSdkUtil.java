// Stand-in for the Cosmic platform's OpenApiSdkUtil: calls an open API of this environment in-process; the host registers the APIs it serves.
package kd.bos.openapi.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiSdkUtil {

    private static final Map<String, Function<Map<String, Object>, Object>> APIS = new ConcurrentHashMap<>();

    private OpenApiSdkUtil() {
    }

    /** Host-internal: serves the open API at this url (e.g. "/v2/cm/olap/queryOlapDatas") with the handler. */
    public static void register(String apiUrl, Function<Map<String, Object>, Object> handler) {
        APIS.put(apiUrl, handler);
    }

    /** Host-internal: forgets all registered APIs. */
    public static void reset() {
        APIS.clear();
    }

    /** Runs the API registered at the url; an unknown url or a failing handler gives a failed result. */
    public static OpenApiResult invoke(String apiUrl, Map<String, Object> body, Map<String, Object> headers) {
        Function<Map<String, Object>, Object> handler = APIS.get(apiUrl);
        if (handler == null) {
            return new OpenApiResult(false, "404", "Open API not found: " + apiUrl, null);
        }
        try {
            return new OpenApiResult(true, "0", null, handler.apply(body));
        } catch (RuntimeException e) {
            return new OpenApiResult(false, "500", e.getMessage(), null);
        }
    }
}
