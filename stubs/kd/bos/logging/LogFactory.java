// Stand-in for the Cosmic platform's LogFactory: quiet loggers (info/debug dropped, warn/error to stderr with the class name).
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz == null ? "" : clazz.getName());
    }

    static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /** SLF4J-style "{}" placeholders, then any trailing Throwable. */
        private static String format(String msg, Object... args) {
            if (args == null || args.length == 0 || msg == null) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            int at;
            while (arg < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            for (; arg < args.length; arg++) {
                if (!(args[arg] instanceof Throwable)) {
                    sb.append(' ').append(args[arg]);
                }
            }
            return sb.toString();
        }

        private static Throwable throwable(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
        }

        private void write(String level, String msg, Throwable t) {
            synchronized (System.err) {
                System.err.println(level + " [" + name + "] " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        @Override
        public void debug(String msg) {
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void info(String msg, Object... args) {
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", format(msg, args), throwable(args));
        }
    }
}
