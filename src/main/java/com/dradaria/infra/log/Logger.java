/*
 * Static logging front end: a call whose level's ordinal is below the minimum is dropped, and any
 * other call is formatted with String.format. The text then goes to Android's log and, when one is
 * set, to a FileLogWriter. The minimum starts at ERROR and, like the file writer, is a plain
 * static field changed through its setter.
 */
package com.dradaria.infra.log;

import android.util.Log;

@SuppressWarnings("StringConcatenationArgumentToLogCall")
public class Logger {
    private static FileLogWriter fileWriter;
    private static LogLevel minLevel = LogLevel.ERROR;

    public static void setFileWriter(FileLogWriter writer) {
        fileWriter = writer;
    }

    @SuppressWarnings("SameParameterValue")
    public static void setMinLevel(LogLevel level) {
        minLevel = level;
    }

    /**
     * The level check comes before formatting, so dropped calls never pay for String.format.
     */
    private static void log(LogLevel level, String tag, Throwable t, String msg, Object... args) {
        if (level.ordinal() < minLevel.ordinal()) {
            return;
        }

        // Arguments must match the format: "%d" given a string throws
        // IllegalFormatConversionException back to the caller.
        String str = String.format(msg, args);
        switch (level) {
            case VERBOSE:
                Log.v(tag, str, t);
                break;
            case DEBUG:
                Log.d(tag, str, t);
                break;
            case INFO:
                Log.i(tag, str, t);
                break;
            case WARN:
                Log.w(tag, str, t);
                break;
            case ERROR:
                Log.e(tag, str, t);
                break;

        }

        // The file gets the same formatted text and throwable as Android's log.
        if (fileWriter != null) {
            fileWriter.write(level, tag, str, t);
        }
    }

    public static void info(String tag, String msg, Object... args) {
        log(LogLevel.INFO, tag, null, msg, args);
    }

    public static void error(String tag, Throwable error, String msg, Object... args) {
        log(LogLevel.ERROR, tag, error, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        log(LogLevel.WARN, tag, null, msg, args);
    }

    /**
     * Uses the same ordinal comparison as log, so callers can skip building arguments that log
     * would drop.
     */
    public static boolean isLoggable(LogLevel level) {
        return level.ordinal() >= minLevel.ordinal();
    }

    public static void logError(String tag, String errorMessage, Object... formatArgs) {
        log(LogLevel.ERROR, tag, null, errorMessage, formatArgs);
    }
}
