/*
 * Checks that after JavaLogging2Log4JHandler.install, java.util.logging records reach a log4j
 * appender on the logger of the same name, with levels mapped and parameters formatted. The
 * appender only collects events in a list, and three records must arrive in order.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** java.util.logging records reach log4j appenders at the mapped level, formatted. */
class JavaLogging2Log4JHandlerTest {

    @Test
    void recordsReachLog4jMappedAndFormatted() {
        List<LoggingEvent> events = new ArrayList<>();
        // An appender that keeps each event and needs no layout, on the log4j logger named like
        // the JUL one.
        Logger.getLogger("u4.bridge").addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        JavaLogging2Log4JHandler.install();
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("u4.bridge");
        // Level.ALL keeps JUL from dropping the FINER record before it reaches the handler.
        julLogger.setLevel(Level.ALL);

        julLogger.log(Level.WARNING, "copied {0} of {1}", new Object[] {3, 7});
        // A {5} with one parameter has no argument, and MessageFormat prints such a placeholder as
        // it stands.
        julLogger.log(Level.FINER, "only {5}", "x");
        julLogger.severe("failed");

        assertEquals(3, events.size());
        assertEquals(org.apache.log4j.Level.WARN, events.get(0).getLevel());
        assertEquals("copied 3 of 7", events.get(0).getRenderedMessage());
        // The mapping checked: WARNING to WARN, FINER to TRACE, SEVERE to ERROR.
        assertEquals(org.apache.log4j.Level.TRACE, events.get(1).getLevel());
        assertEquals("only {5}", events.get(1).getRenderedMessage());
        assertEquals(org.apache.log4j.Level.ERROR, events.get(2).getLevel());
    }
}
