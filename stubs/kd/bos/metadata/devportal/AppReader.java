// Stand-in for the Cosmic platform's AppReader: numbers of the business apps known to the host, by app id.
package kd.bos.metadata.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppReader {

    private static final Map<String, String> APP_NUMBERS = new ConcurrentHashMap<>();

    public static String getAppNumberById(String appId) {
        return appId == null ? null : APP_NUMBERS.get(appId);
    }

    /** Host: registers a business app. */
    public static void put(String appId, String appNumber) {
        APP_NUMBERS.put(appId, appNumber);
    }

    public static void clear() {
        APP_NUMBERS.clear();
    }
}
