/*
 * Forwards each logging call to android.util.Log only when the build's DEBUG flag is set, and the
 * overloads taking logToFile also append the message to a long-term file on external storage. That
 * file is resolved through ExternalStorage.getFile, which needs mounted, writable storage; a
 * failed write becomes a warning instead of an exception. Each file line holds a level letter, a
 * timestamp, the tag and the message, separated by tabs. mediaScanLongTermLog asks the media
 * scanner to index the file.
 */
package edu.zalnefen.cnse.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple utility class to wrap calls to {@link android.util.Log}, with optional writing to a
 * long-term log file on external storage.
 * 
 */
public class Log {

    /**
     * Relative to the root of external storage, as resolved by ExternalStorage.getFile.
     */
    public static final String LONG_TERM_LOG_FILE = "ssg.log";
    /**
     * Month-day and time to the millisecond, with no year or zone; one instance serves every
     * long-term write.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * A compile-time constant, so with DEBUG false every logging method here does nothing,
     * isLoggable returns false and nothing reaches the file.
     */
    public static final boolean LOGGING_ALLOWED = BuildConfig.DEBUG;
    public static final String LOG_TAG = "ssg_log";

    /**
     * Mirror the platform levels so callers can pass them to isLoggable, and longterm switches on
     * them to pick a line prefix.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    public static void i(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.i(tag, msg, tr);
        }
    }

    /**
     * Writes to logcat first, then, if logToFile is true, appends to the long-term file on the
     * calling thread; the e, w, v and d overloads follow the same pattern with their own level.
     */
    public static void i(String tag, String msg, boolean logToFile) {
        if (LOGGING_ALLOWED) {
            android.util.Log.i(tag, msg);
            if (logToFile) {
                longterm(tag, msg, INFO);
            }
        }
    }

    public static void e(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, boolean logToFile) {
        if (LOGGING_ALLOWED) {
            android.util.Log.e(tag, msg);
            if (logToFile) {
                longterm(tag, msg, ERROR);
            }
        }
    }

    public static void w(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, boolean logToFile) {
        if (LOGGING_ALLOWED) {
            android.util.Log.w(tag, msg);
            if (logToFile) {
                longterm(tag, msg, WARN);
            }
        }
    }

    public static void v(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg, boolean logToFile) {
        if (LOGGING_ALLOWED) {
            android.util.Log.v(tag, msg);
            if (logToFile) {
                longterm(tag, msg, VERBOSE);
            }
        }
    }

    public static void d(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg, boolean logToFile) {
        if (LOGGING_ALLOWED) {
            android.util.Log.d(tag, msg);
            if (logToFile) {
                longterm(tag, msg, DEBUG);
            }
        }
    }

    /**
     * None of the wtf variants write to the long-term file.
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.wtf(tag, msg, tr);
        }
    }

    public static void wtf(String tag, String msg) {
        if (LOGGING_ALLOWED) {
            android.util.Log.wtf(tag, msg);
        }
    }

    public static void wtf(String tag, Throwable tr) {
        if (LOGGING_ALLOWED) {
            android.util.Log.wtf(tag, tr);
        }
    }

    /**
     * Returns false whenever logging is disabled, so callers that guard costly message building
     * with this skip it; otherwise the platform's per-tag level decides.
     */
    public static boolean isLoggable(String tag, int level) {
        if (LOGGING_ALLOWED) {
            return android.util.Log.isLoggable(tag, level);
        } else {
            return false;
        }
    }

    private static void longterm(String tag, String msg, int LOG_LEVEL) {
        try {
            // Passing true makes getFile throw when storage is read-only or unmounted, which lands
            // in the catch below.
            File file = ExternalStorage.getFile(LONG_TERM_LOG_FILE, true);
            // Append mode adds one line per call instead of replacing the file, and the file is
            // created if absent.
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintStream ps = new PrintStream(fos);

            StringBuilder builder = new StringBuilder();
            // VERBOSE and unknown levels add no letter, so such lines begin with the tab.
            switch (LOG_LEVEL) {
                case INFO:
                    builder.append("I");
                    break;
                case DEBUG:
                    builder.append("D");
                    break;
                case WARN:
                    builder.append("W");
                    break;
                case ERROR:
                    builder.append("E");
                    break;
                case ASSERT:
                    builder.append("A");
                    break;
                case VERBOSE:
                default:
                    break;
            }
            // Level WARN, tag "net" and message "timeout" give "W", tab, the timestamp, tab,
            // "net", tab, "timeout".
            builder.append("\t").append(DATE_FORMAT.format(new Date())).append("\t").append(tag).append("\t")
                    .append(msg);
            ps.println(builder);
            // Closing the PrintStream flushes the line and closes the underlying FileOutputStream.
            ps.close();
        } catch (IOException e) {
            // The three-argument w never calls longterm, so a failing write cannot loop back into
            // another file write.
            w(LOG_TAG, "Could not write to long-term log", e);
        }
    }

    /**
     * Scan the long-term log file with the MediaScanner, so that it can be seen when the device is
     * plugged into a computer.
     */
    public static void mediaScanLongTermLog(Context context) {
        try {
            // Passing false lets a read-only mount still be scanned; only unavailable storage
            // makes getFile throw here.
            ExternalStorage.scanFile(context, ExternalStorage.getFile(LONG_TERM_LOG_FILE, false));
        } catch (IOException e) {
            w(LOG_TAG, "Could not scan long-term log file with MediaScanner.");
        }
    }

}
