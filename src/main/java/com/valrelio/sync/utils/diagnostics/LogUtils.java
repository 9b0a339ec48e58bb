/*
 * Renders a throwable's full stack trace into a String through a StringWriter, and returns a fixed
 * placeholder for null.
 */
package com.valrelio.sync.utils.diagnostics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    public static String exceptionStackAsString(final Throwable throwable) {
        if (throwable == null) {
            return "<<No throwable>>";
        }

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

        return sw.toString();
    }
}
