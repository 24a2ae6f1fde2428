// Stand-in for the host platform: hands out loggers that write to standard error.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StdErrLog(name);
    }

    static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        public void debug(String msg, Object... args) {
            write("DEBUG", msg, args);
        }

        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), t);
        }

        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        private void write(String level, String msg, Object... args) {
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            Throwable t = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[--n];
            }
            for (int i = 0, at = sb.indexOf("{}"); i < n && at >= 0; i++, at = sb.indexOf("{}", at)) {
                String s = String.valueOf(args[i]);
                sb.replace(at, at + 2, s);
                at += s.length();
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }
    }
}
