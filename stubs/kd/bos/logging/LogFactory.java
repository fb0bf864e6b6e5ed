// Stand-in for the platform's log factory: warnings and errors to standard error, the rest only with -Dkd.log=debug.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        boolean verbose = "debug".equals(System.getProperty("kd.log"));
        return new Log() {
            private void print(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ").append(msg);
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        sb.append(' ').append(a);
                    } else if (sb.indexOf("{}") >= 0) {
                        int i = sb.indexOf("{}");
                        sb.replace(i, i + 2, String.valueOf(a));
                    }
                }
                System.err.println(sb);
            }

            @Override
            public void info(String msg, Object... args) {
                if (verbose) {
                    print("INFO", msg, args);
                }
            }

            @Override
            public void debug(String msg, Object... args) {
                if (verbose) {
                    print("DEBUG", msg, args);
                }
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            @Override
            public void error(Throwable e) {
                // Only the exception's toString is printed here, with no stack trace, whereas a
                // logging framework writes the trace with the error.
                print("ERROR", String.valueOf(e));
            }

            @Override
            public boolean isInfoEnabled() {
                return verbose;
            }

            @Override
            public boolean isDebugEnabled() {
                return verbose;
            }
        };
    }
}
