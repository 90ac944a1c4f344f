// Stand-in for the EPBS base module's DateTimeUtils: date formatting and parsing.
package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return format(date, pattern, null, null);
    }

    /** Formats with the pattern (default yyyy-MM-dd HH:mm:ss), time zone and locale (defaults when null). */
    public static String format(Date date, String pattern, TimeZone timeZone, Locale locale) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern,
                locale == null ? Locale.getDefault() : locale);
        if (timeZone != null) {
            f.setTimeZone(timeZone);
        }
        return f.format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("empty date", 0);
        }
        try {
            return D.toDate(text);
        } catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }
}
