// Stand-in for the EPBS base module's ThrowableHelper: renders exceptions as text.
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The full stack trace, causes included. */
    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The root cause's class and message followed by at most {@code lines} of its stack frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int lines) {
        if (t == null) {
            return "";
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.getClass().getName());
        if (root.getMessage() != null) {
            sb.append(": ").append(root.getMessage());
        }
        StackTraceElement[] stack = root.getStackTrace();
        for (int i = 0; i < Math.min(lines, stack.length); i++) {
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }
}
