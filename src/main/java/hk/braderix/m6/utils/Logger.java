/*
 * Builds timestamped log lines and sends them to Android's log and to appendToFile, gated by the
 * shared ForumPrefKeys.adDebugMode flag. The log* methods add an "HH:mm:ss" prefix, plus the
 * caller's simple class name in the WithSource variants, and pass the result under one shared tag
 * to a matching print* method. The print* methods write to Log.d, Log.e or Log.i. They check the
 * flag again before writing to Log, but they hand the message to appendToFile whether or not the
 * flag is set.
 */
package hk.braderix.m6.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class Logger {

    /**
     * Pattern for the prefix on every line, so a call at 14:05:09 yields "14:05:09 msg".
     */
    private static String _timeFormatPattern = "HH:mm:ss";
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(_timeFormatPattern);
    /**
     * Tag that every log* method passes to the print* methods; direct callers of print* supply
     * their own.
     */
    private static String logTag = "braderix dev";

    public static void logDebug(final String msg) {
        // When the flag is off nothing is formatted or written, not even to appendToFile.
        if (ForumPrefKeys.adDebugMode) {
            Date date = Calendar.getInstance().getTime();
            String s = timeFormat.format(date) + " " + msg;
            Logger.printDebug(logTag, s);
        }
    }

    public static void logDebugWithSource(final String msg, final Object source) {
        if (ForumPrefKeys.adDebugMode) {
            String className = source.getClass().getName();
            // Keeps the last dot, so "a.b.Foo" becomes ".Foo"; source must be non-null here,
            // unlike in printErrorDetail.
            String tag = className.substring(className.lastIndexOf("."));
            Date date = Calendar.getInstance().getTime();
            String s = timeFormat.format(date) + " " + tag + " " + msg;
            Logger.printDebug(logTag, s);
        }
    }

    public static void printDebug(final String tag, final String msg) {
        if (ForumPrefKeys.adDebugMode) {
            Log.d(tag, msg);
        }
        // Runs even when debug mode is off, so direct callers of printDebug always reach
        // appendToFile.
        Logger.appendToFile(msg);
    }

    public static void logError(final String msg) {
        if (ForumPrefKeys.adDebugMode) {
            Date date = Calendar.getInstance().getTime();
            String s = timeFormat.format(date) + " " + msg;
            Logger.printError(logTag, s);
        }
    }

    //msg=error msg, ex=exception
    public static void logException(final String msg, final Exception ex) {
        if (ForumPrefKeys.adDebugMode) {
            Date date = Calendar.getInstance().getTime();
            String s = timeFormat.format(date) + " " + msg + ", error " + ex.getMessage();
            Logger.printError(logTag, s);
            // The stack trace goes to standard error apart from the one-line message, which
            // carries only ex.getMessage().
            ex.printStackTrace();
        }
    }

    //msg=error msg, ex=exception
    public static void logErrorWithSource(final String msg, final Exception ex, final Object source) {
        Logger.printErrorDetail(logTag, msg, ex, source);
    }

    public static void printError(final String tag, final String msg) {
        if (ForumPrefKeys.adDebugMode) {
            Log.e(tag, msg);
        }
        Logger.appendToFile(msg);
    }

    //msg=error msg, ex=exception
    public static void printErrorDetail(final String tag, final String msg, final Exception ex, final Object source) {
        if (ForumPrefKeys.adDebugMode) {
            // A null source leaves the tag empty, giving a double space between the time and the
            // message.
            String sourceTag = "";
            if (source != null) {
                String className = source.getClass().getName();
                sourceTag = className.substring(className.lastIndexOf("."));
            }
            Date date = Calendar.getInstance().getTime();
            String s = null;
            // A null exception yields the plain message; otherwise ", error " and the exception
            // message are appended and the stack trace is printed.
            if (ex == null) {
                s = timeFormat.format(date) + " " + sourceTag + " " + msg;
                Logger.printError(tag, s);
            } else {
                s = timeFormat.format(date) + " " + sourceTag + " " + msg + ", error " + ex.getMessage();
                Logger.printError(tag, s);
                ex.printStackTrace();
            }
        }
    }

    public static void logInfo(final String msg) {
        if (ForumPrefKeys.adDebugMode) {
            Date date = Calendar.getInstance().getTime();
            String s = timeFormat.format(date) + " " + msg;
            Logger.printInfo(logTag, s);
        }
    }

    public static void logInfoWithSource(final String msg, final Object source) {
        String msg2 = msg;
        if (ForumPrefKeys.adDebugMode) {
            String className = source.getClass().getName();
            String tag = className.substring(className.lastIndexOf("."));
            Date date = Calendar.getInstance().getTime();
            msg2 = timeFormat.format(date) + " " + tag + " " + msg;
            Logger.printInfo(logTag, msg2);
        }
        // With debug mode off, the unformatted msg still reaches appendToFile.
        Logger.appendToFile(msg2);
    }

    public static void printInfo(final String tag, final String msg) {
        if (ForumPrefKeys.adDebugMode) {
            Log.i(tag, msg);
        }
        Logger.appendToFile(msg);
    }

    public static void appendToFile(final String msg) {
    }

}
