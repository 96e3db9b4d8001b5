/*
 * Routes log4j output to logcat. The first getLogger call attaches one LogcatAppender to the root
 * logger at DEBUG, so every logger created afterwards inherits it, and each event is mapped to the
 * nearest Android priority.
 */
package app.log;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Gives log4j loggers whose output goes to Android's log.
 */
public final class LogManager {

    /**
     * Set once under the class lock, so the appender is added to the root logger only once,
     * however many threads ask for loggers.
     */
    private static boolean configured;

    private LogManager() {
    }

    public static synchronized Logger getLogger(String name) {
        if (!configured) {
            configured = true;
            Logger root = Logger.getRootLogger();
            root.addAppender(new LogcatAppender());
            root.setLevel(Level.DEBUG);
        }
        return Logger.getLogger(name);
    }

    private static class LogcatAppender extends AppenderSkeleton {

        @Override
        protected void append(LoggingEvent event) {
            // Levels are tested from the highest down, so FATAL maps to ERROR and TRACE to DEBUG;
            // a WARN event fails the ERROR test and passes the WARN test.
            int level = event.getLevel().toInt();
            int priority = level >= Level.ERROR_INT ? Log.ERROR
                    : level >= Level.WARN_INT ? Log.WARN
                    : level >= Level.INFO_INT ? Log.INFO : Log.DEBUG;
            String message = event.getRenderedMessage();
            if (event.getThrowableInformation() != null) {
                // If the rendered message is null, the concatenation yields the text "null"
                // followed by the trace.
                message += "\n" + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
            }
            // Log.println does not accept a null message, hence the fallback text.
            Log.println(priority, event.getLoggerName(), message == null ? "null" : message);
        }

        /**
         * No layout is used: the rendered message is written as it is.
         */
        @Override
        public boolean requiresLayout() {
            return false;
        }

        /**
         * Logcat holds nothing that needs releasing.
         */
        @Override
        public void close() {
        }
    }
}
