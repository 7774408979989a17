package com.belrerel.android.momentum.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.belrerel.android.momentum.MainApplication;

import java.util.Locale;

/**
 * This is a static facade over android.util.Log. Each call first checks whether its category is
 * enabled. Verbose and debug calls never log, even when the category is enabled.
 */
public final class DpsLog {

    private DpsLog() {
    }

    //
    // Verbose
    //

    /**
     * Logs a verbose message.
     */
    public static void v(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        // The caller still evaluates the arguments and builds the varargs array, even though
        // nothing is written.
        if (category.isEnabled()) {
            // Verbose output is suppressed.
        }
    }

    /**
     * Logs a verbose message along with a stack trace.
     */
    public static void v(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            // Verbose output is suppressed.
        }
    }

    //
    // Debug
    //

    /**
     * Logs a debug message.
     */
    public static void d(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            // Debug output is suppressed.
        }
    }

    /**
     * Logs a debug message along with a stack trace.
     */
    public static void d(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            // Debug output is suppressed.
        }
    }

    //
    // Info
    //

    /**
     * Logs a info message.
     */
    public static void i(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(messageFormat, objects));
        }
    }

    /**
     * Logs a info message along with a stack trace.
     */
    public static void i(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(messageFormat, objects), throwable);
        }
    }

    //
    // Warning
    //

    /**
     * Logs a warning message.
     */
    public static void w(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(messageFormat, objects));
        }
    }

    /**
     * Logs a warning message along with a stack trace.
     */
    public static void w(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(messageFormat, objects), throwable);
        }
    }

    /**
     * Logs a warning with an exception.
     */
    public static void w(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            // Log.w has an overload that takes only a throwable. Log.e does not, so e passes an
            // empty message instead.
            Log.w(category.getTag(), throwable);
        }
    }

    //
    // Error
    //

    /**
     * Logs an error message.
     */
    public static void e(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(messageFormat, objects));
        }
    }

    /**
     * Logs an error message along with a stack trace.
     */
    public static void e(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(messageFormat, objects), throwable);
        }
    }

    /**
     * Logs an error with an exception.
     */
    public static void e(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), "", throwable);
        }
    }

    //
    // WTF
    //

    /**
     * Logs that a terrible failure has occurred and the application should be terminated.
     */
    public static void wtf(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            // Depending on system settings, Log.wtf can terminate the process.
            Log.wtf(category.getTag(), createFormattedString(messageFormat, objects));
        }
    }

    /**
     * Logs that a terrible failure has occurred and the application should be terminated along with
     * a stack trace.
     */
    public static void wtf(final DpsLogCategory category, final Throwable throwable, final String messageFormat, final Object... objects) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(messageFormat, objects), throwable);
        }
    }

    /**
     * Shows a toast message.
     */
    public static void toast(final DpsLogCategory category, final String messageFormat, final Object... objects) {
        // This is the only method here that accepts a null category. Every other method throws
        // NullPointerException on category.isEnabled().
        if (category != null && category.isEnabled()) {
            String message = null;
            if (messageFormat != null) {
                message = createFormattedString(messageFormat, objects);
            }
            Log.w(category.getTag(), message != null ? message : "");
            // A toast is shown only when a format string was given.
            if (message != null) {
                Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }


    // Formats the message. If formatting fails, the exception's description is returned instead.
    private static String createFormattedString(final String format, final Object... args) {
        String formattedMessage;
        try {
            // Locale.US keeps numbers consistent across device locales. For example, "%.2f" with
            // 1.5 always gives "1.50", never "1,50".
            formattedMessage = String.format(Locale.US, format, args);
        } catch (final Exception exception) {
            // A bad format, a missing argument or a null format string produces the exception text
            // instead of throwing out of a log call.
            formattedMessage = exception.toString();
        }

        return formattedMessage;
    }
}
