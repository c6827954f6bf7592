package com.mimeren.lightwaverf.util;

import android.content.Context;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.crashlytics.android.Crashlytics;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.helpers.BuildHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the slf4j logger. d and v write only to it, while i and w also go to logcat. All levels
 * except e and the forced d are logged only in debug.
 */
public class Log {
    public static final String LOGTAG = "LightWaveRF"; // used to filter logcat

    private static Logger LOG = LoggerFactory.getLogger(LOGTAG);
    /**
     * Write a debug message to the log, that includes the method name and class name
     *
     * @param msg    the main message
     * @param params optional values.
     */
    public static void d(String msg, Object... params) {
        if (LightWaveApp.isDebug()) {
            LOG.debug(buildMessage(msg, params));
        }
    }

    /**
     * Logs whenever force is true, whatever the debug setting.
     */
    public static void d(boolean force, String msg, Object... params) {
        if(force){
            LOG.debug(buildMessage(msg, params));
        }
    }

    /**
     * Write an error message to the error log, that includes the method name and class name
     *
     * @param msg    the main message
     * @param params optional values.
     */
    public static void e(String msg, Object... params) {
        LOG.error(buildMessage(msg, params));
    }

    /**
     * Write an info message to the log, that includes the method name and class name
     *
     * @param msg    the main message
     * @param params optional values.
     */
    public static void i(String msg, Object... params) {
        if (LightWaveApp.isDebug()) {
            android.util.Log.i(Log.LOGTAG, buildMessage(msg, params));
            LOG.info(buildMessage(msg, params));
        }
    }

    /**
     * Write an warning message to the log, that includes the method name and class name
     *
     * @param msg    the main message
     * @param params optional values.
     */
    public static void w(String msg, Object... params) {
        if (LightWaveApp.isDebug()) {
            android.util.Log.w(Log.LOGTAG, buildMessage(msg, params));
            LOG.warn(buildMessage(msg, params));
        }
    }

    /**
     * Write an verbose message to the log, that includes the method name and class name
     *
     * @param msg    the main message
     * @param params optional values.
     */
    public static void v(String msg, Object... params) {
        // Verbose messages are written at info level.
        if (LightWaveApp.isDebug()) {
            LOG.info(buildMessage(msg, params));
        }
    }

    public static void vLong(String msg, Object... params) {
        if(msg.length() > 4000){
            v(msg.substring(0, 4000), params);
            vLong(msg.substring(4000));
        } else {
            v(msg, params);
        }
    }


    private static String buildMessage(String msg, Object... params) {
        return buildMessage("", msg, params);
    }

    /**
     * Build a string to include extra trace information.
     * @param excludeMethod regex of method names to skip when looking for the caller
     * @param msg the message format
     * @param params format arguments
     * @return the message prefixed with the calling class and method
     */
    public static String buildMessage(String excludeMethod, String msg, Object... params) {
        // With varargs, a call without params passes an empty array, so formatting still runs. A
        // literal '%' in msg then needs escaping as "%%".
        if (params != null) {
            // throws a unexpectedly number of arguments error
            msg = String.format(Locale.getDefault(), msg, params);
        }

        // Get call details
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        String callingClass;
        String callingMethod;
        String caller = "<unknown>";

        // (0). This class
        // (1). buildMessage method
        // (2). Log method.
        // (3). Actual caller.
        //
        // When an excludeMethod is passed, extra checks on the method name are made.
        int ignore = 2;
        if(excludeMethod.equals("")){
            // There is 1 string passed. So inc where we start from.
            ignore = 3;
        }


        // Walks up from the first frame that can be the caller and skips frames inside Log. A
        // non-empty excludeMethod also skips methods whose names match that regex.
        for(int i = ignore; i < trace.length; i++) {
            callingMethod = trace[i].getMethodName();

            // Set the class and method - if it's not a Log method. However if a method to exclude
            // is set, also bypass this method.
            if(!trace[i].getClassName().equals(Log.class.getName()) && !callingMethod.matches(excludeMethod)) {
                callingClass = trace[i].getClassName();
                // Strips the package and any outer class, so "com.x.UdpSend$1" becomes "1".
                callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);
                caller = callingClass + "." + callingMethod;
                break;
            }
        }

        return String.format(Locale.getDefault(), "%s: %s", caller, msg);
    }

    public static void crashlytics(String msg, Object... params) {
        // Sent to Crashlytics only in non-debug builds.
        if (!BuildHelper.isDebug()) {
            Crashlytics.log(String.format(Locale.getDefault(), msg, params));
        }
    }

    /**
     * Configure the logging system to write to the app's private storage.
     * @param context context used to resolve the private file paths
     */
    public static void init(Context context){
        // Get the root logger
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");

        if(logger != null){
            // Get the FileAppender from logger
            RollingFileAppender<ILoggingEvent> appender = (RollingFileAppender<ILoggingEvent>) logger.getAppender("FILE");

            if(appender != null) {
                // Change its "file" path to this package's private area
                appender.setFile(context.getFileStreamPath("debug.log").getAbsolutePath());
                FixedWindowRollingPolicy rp = (FixedWindowRollingPolicy) appender.getRollingPolicy();
                // Rolled files become debug.1.log, debug.2.log, … in the app's private file area.
                rp.setFileNamePattern(context.getFileStreamPath("debug.%i.log").getAbsolutePath());
                rp.start();
                // The policy is started first, then the appender is started again so it opens the
                // new path.
                appender.start(); // restart
            }
        }
    }
}
