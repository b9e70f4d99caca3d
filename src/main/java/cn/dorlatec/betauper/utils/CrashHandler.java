/*
 * Keeps one process-wide handler that logs an uncaught exception in several forms and then
 * forwards it. init makes the singleton the default and remembers the previous default. A second
 * init while it is already the default changes nothing. getMessage unwraps an
 * UndeclaredThrowableException before reading the message.
 */
package cn.dorlatec.betauper.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * Logs the full stack trace of an uncaught exception, then passes it on to the handler that was
 * the default when init made this one the default.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * TAG: 日志标签
     */
    private static final String TAG = "CrashHandler";

    /**
     * mDefaultHandler: 默认的异常处理器
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * The single instance is built when the class loads, so mDefaultHandler holds the default of
     * that moment until init records a newer one.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This check stops a repeated init from recording this handler as its own predecessor,
        // which would forward to itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 自定义的异常处理器捕捉到异常
        StackTraceElement[] traces = ex.getStackTrace();
        // The text starts with the exception's class and message, followed by each frame on its
        // own line; causes are not included.
        StringBuilder builder = new StringBuilder(ex.toString());
        if (traces != null && traces.length > 0) {
            for (StackTraceElement trace : traces) {
                builder.append("\n").append(trace.toString());
            }
        }
        Log.e(TAG, "[Betauper] 捕获异常:" + ex);
        Log.e(TAG, "[Betauper] 捕获异常:" + builder.toString());
        Log.e(TAG, "[Betauper] 捕获异常:" + ex.getMessage());
        Log.e(TAG, "[Betauper] 捕获异常:" + getMessage(ex));

        Log.e(TAG, "[Betauper] 捕获异常:" + ex.toString());

        // 用默认异常处理器对异常进行处理
        if (mDefaultHandler != null) {
            // Forwarding after logging lets the earlier handler still run; with none recorded, the
            // exception ends here.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }


    /**
     * 获取错误日志信息
     *
     * @param thr Throwable
     * @return 返回错误信息
     */
    public static String getMessage(Throwable thr) {
        // A dynamic proxy wraps a checked exception in UndeclaredThrowableException, so the
        // wrapped exception's message is returned instead. That is null if nothing is wrapped.
        if (thr instanceof UndeclaredThrowableException) {
            thr = ((UndeclaredThrowableException) thr).getUndeclaredThrowable();
            return thr != null ? thr.getMessage() : null;
        }

        return thr.getMessage();
    }
}
