/*
 * Logging facade with per-tag instances. Every message is prefixed with the instance's tag, and
 * the level methods also filter by the global gLogLevel and by the instance's module config, then
 * send to a logback logger backed by a rolling file and logcat, or straight to android.util.Log.
 * initConfigure stores folder paths and flags and, when a file log is wanted, wires logback once
 * through configLogbackLoggerIfNeeded. Base tag names should be set before that and before
 * instances are built, since both capture them. Event messages use a separate logger and file and
 * are gated only by the event flags. Per-class tags are kept as hex text and recovered by a
 * repeating XOR before a logger is built.
 */
package com.welvelix.common;

import android.util.Log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.welvelix.common.log.ThSizeAndTimeBasedFNATP;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThLog {
    // XOR key used to decrypt log tags
    public static final String STATIC_STR_KEY =
            new String(hexToByte(""));

    /**
     * Read on every log call without locking; volatile makes a change made on one thread visible
     * to the others.
     */
    public static volatile boolean gEnableEventLogcat = false;
    public static volatile boolean gEnableDebugLogFile = false;
    public static volatile boolean gEnableEventLogFile = false;

    public static String gDebugLogTagName = "ThLog";
    public static String gEventLogTagName = "ThEvent";

    /**
     * Compared with the android.util.Log constants, VERBOSE 2 up to ERROR 6: a level method
     * proceeds only when gLogLevel is below its constant. With gLogLevel 3, v and d return early
     * while i, w and e pass; the default 6 silences all five level methods, though event() is not
     * affected.
     */
    public static volatile int gLogLevel = 6;

    /**
     * Set once logback has been configured. After that configLogbackLoggerIfNeeded returns at
     * once, so later folder changes through initConfigure do not reach the appenders.
     */
    public static volatile boolean gIsFileLogInit = false;
    public static String gDebugLogFilesFolderPath = null;
    public static String gEventLogFilesFolderPath = null;

    // Throw exception if no encrypted tag is registered for the class.
    public static boolean gExceptionWhenNoThLogFoundOfClass = false;

    /**
     * Keyed by module name; only "Common" is used here. Loggers keep the config object they were
     * built with, so re-registering creates a new object that earlier loggers never see.
     */
    public static Map<String, ThLogModuleConfig> gLogModuleConfigs = new HashMap<>(3);

    /**
     * Maps a class to its hex-encoded tag for fromClass. A class with no entry gets the fallback
     * tag or, when gExceptionWhenNoThLogFoundOfClass is set, a NullPointerException.
     */
    public static Map<Class<?>, String> gEncryptedTagNameMap = new HashMap<>();

    public String mTag;
    public ThLogModuleConfig mThLogModuleConfig;

    /**
     * Looked up by name in the constructor, so they follow the base tag names in effect when the
     * instance was created.
     */
    public Logger mDebugLogger = null;
    public Logger mEventFileLogger = null;

    /**
     * Synchronized together with the once-only flag, so concurrent first calls wire logback a
     * single time. The folder paths are read at this moment, and both file loggers are set up even
     * when only one file flag is on. reset() drops any earlier logback configuration, and the cast
     * requires SLF4J to be bound to logback.
     */
    public static synchronized void configLogbackLoggerIfNeeded() {
        if (gIsFileLogInit) {
            return;
        }
        final String debugLogFolderPath = gDebugLogFilesFolderPath;
        final String eventLogFolderPath = gEventLogFilesFolderPath;
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (loggerContext != null) {
            loggerContext.reset();
            initGlobalRootLogger(loggerContext, debugLogFolderPath);
            initEventLogger(loggerContext, eventLogFolderPath);
        }
        gIsFileLogInit = true;
    }

    /**
     * The file appender is started before it is wrapped, then placed behind an AsyncAppender so
     * event writes do not do file I/O on the caller's thread.
     */
    public static void initEventLogger(LoggerContext loggerContext, String eventLogFolderPath) {
        RollingFileAppender<ILoggingEvent> eventRollingFileAppender = getEventRollingFileAppender(loggerContext, eventLogFolderPath);
        eventRollingFileAppender.start();

        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setQueueSize(1024);
        // A threshold of 0 stops logback from discarding TRACE, DEBUG and INFO events when the
        // 1024-slot queue is nearly full.
        asyncAppender.setDiscardingThreshold(0);
        asyncAppender.addAppender(eventRollingFileAppender);
        asyncAppender.start();

        final ch.qos.logback.classic.Logger eventFileLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(gEventLogTagName);
        // TRACE lets every event through; any filtering happens in ThLog before a message reaches
        // logback.
        eventFileLogger.setLevel(ch.qos.logback.classic.Level.TRACE);
        eventFileLogger.addAppender(asyncAppender);
    }

    /**
     * Configures the logger named after gDebugLogTagName, not logback's root. It writes
     * asynchronously to the rolling debug file and synchronously to logcat with a
     * level-and-message pattern.
     */
    public static void initGlobalRootLogger(LoggerContext loggerContext, String debugLogFilesFolderPath) {
        RollingFileAppender<ILoggingEvent> debugLogRollingFileAppender = getDebugLogRollingFileAppender(loggerContext, debugLogFilesFolderPath);
        debugLogRollingFileAppender.start();

        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setQueueSize(1024);
        asyncAppender.setDiscardingThreshold(0);
        asyncAppender.addAppender(debugLogRollingFileAppender);
        asyncAppender.start();

        PatternLayoutEncoder logcatLayoutEncoder = new PatternLayoutEncoder();
        logcatLayoutEncoder.setContext(loggerContext);
        logcatLayoutEncoder.setPattern("[%level], %msg%n");
        logcatLayoutEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(logcatLayoutEncoder);
        logcatAppender.start();

        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(gDebugLogTagName);
        rootLogger.setLevel(ch.qos.logback.classic.Level.TRACE);

        rootLogger.addAppender(logcatAppender);
        rootLogger.addAppender(asyncAppender);
    }

    /**
     * The live file is debug_log.txt. Archives are named by month plus a size index and zipped,
     * and maxHistory 12 keeps twelve monthly periods. The policy needs its parent and context set
     * before start(), and it is started before it is handed to the appender.
     */
    public static RollingFileAppender<ILoggingEvent> getDebugLogRollingFileAppender(LoggerContext loggerContext, String debugLogFilesFolderPath) {
        RollingFileAppender<ILoggingEvent> debugLogRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        debugLogRollingFileAppender.setAppend(true);
        debugLogRollingFileAppender.setContext(loggerContext);

        final String fileName = debugLogFilesFolderPath + "/" + "debug_log.txt";
        debugLogRollingFileAppender.setFile(fileName);

        ThSizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new ThSizeAndTimeBasedFNATP<ILoggingEvent>();
        triggeringPolicy.setMaxFileSize("");

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setFileNamePattern(debugLogFilesFolderPath + "/" + "log.%d{yyyy-MM}.%i.zip");
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
        rollingPolicy.setMaxHistory(12);
        rollingPolicy.setParent(debugLogRollingFileAppender);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.start();
        debugLogRollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} [%level],%msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        debugLogRollingFileAppender.setEncoder(encoder);
        return debugLogRollingFileAppender;
    }

    /**
     * Mirrors the debug appender, but with event_log file names, the library's own size-and-time
     * policy and a pattern without the level.
     */
    public static RollingFileAppender<ILoggingEvent> getEventRollingFileAppender(LoggerContext loggerContext, String eventLogFilesFolderPath) {
        RollingFileAppender<ILoggingEvent> eventRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        eventRollingFileAppender.setAppend(true);
        eventRollingFileAppender.setContext(loggerContext);

        final String fileName = eventLogFilesFolderPath + "/" + "event_log.txt";
        eventRollingFileAppender.setFile(fileName);

        SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
        triggeringPolicy.setMaxFileSize("");

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setFileNamePattern(eventLogFilesFolderPath + "/" + "event_log.%d{yyyy-MM}.%i.zip");
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
        rollingPolicy.setMaxHistory(12);
        rollingPolicy.setParent(eventRollingFileAppender);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.start();
        eventRollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        eventRollingFileAppender.setEncoder(encoder);
        return eventRollingFileAppender;
    }

    /**
     * Paths and flags are stored first because configLogbackLoggerIfNeeded reads them. When both
     * file flags are false, logback is left untouched and the level methods write straight to
     * logcat.
     */
    public static synchronized void initConfigure(String debugLogFilesFolderPath,
                                           String eventLogFilesFolderPath,
                                        boolean enableDebugLogFile,
                                        boolean enableEventLogFile) {
        ThLog.gDebugLogFilesFolderPath = debugLogFilesFolderPath;
        ThLog.gEventLogFilesFolderPath = eventLogFilesFolderPath;
        ThLog.gEnableDebugLogFile = enableDebugLogFile;
        ThLog.gEnableEventLogFile = enableEventLogFile;
        if (gEnableDebugLogFile || gEnableEventLogFile) {
            configLogbackLoggerIfNeeded();
        }
    }

    /**
     * Null is ignored. Call this before initConfigure and before creating loggers: the logback
     * logger and each instance's mDebugLogger are looked up by the name current at that time,
     * while the logcat fallback reads the current name on every call.
     */
    public static synchronized void setDebugLogBaseTagName(String debugLogTagName) {
        if (debugLogTagName != null) {
            gDebugLogTagName = debugLogTagName;
        }
    }

    public static synchronized void setEventLogBaseTagName(String eventLogTagName) {
        if (eventLogTagName != null) {
            gEventLogTagName = eventLogTagName;
        }
    }

    /**
     * Example: tag "Net" and message "ok" give "[Net] ok".
     */
    public final String formattedLogMessage(String msg) {
        return new StringBuilder().append("[").append(mTag).append("] ").append(msg).toString();
    }

    public ThLog(ThLogModuleConfig moduleConfig, String tag){
        mThLogModuleConfig = moduleConfig;
        mTag = tag;

        mDebugLogger = LoggerFactory.getLogger(gDebugLogTagName);
        mEventFileLogger = LoggerFactory.getLogger(gEventLogTagName);
    }

    /**
     * A logger built before its module was registered holds null and stays silent for every level
     * call and every event call.
     */
    public final boolean isModuleLogEnabled(){
        return mThLogModuleConfig != null && mThLogModuleConfig.mEnableLog;
    }

    public final void log_warn(String msg) {
        final String formattedMsg = formattedLogMessage(msg);
        // With file logging on, warnings go only to logback, whose configured logger also feeds
        // logcat; otherwise they go straight to logcat.
        if (gEnableDebugLogFile) {
            mDebugLogger.warn(formattedMsg);
        } else {
            Log.w(gDebugLogTagName, formattedMsg);
        }
    }

    public final void log_error(String msg) {
        final String formattedMsg = formattedLogMessage(msg);
        if (gEnableDebugLogFile) {
            mDebugLogger.error(formattedLogMessage(msg));
        } else {
            Log.e(gDebugLogTagName, formattedMsg);
        }
    }

    /**
     * Each level method checks gLogLevel, then the module flag, then turns a null message into an
     * empty one before formatting.
     */
    public void v(String msg){
        if (gLogLevel >= Log.VERBOSE) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }
        final String formattedMsg = formattedLogMessage(msg);
        if (gEnableDebugLogFile) {
            mDebugLogger.trace(formattedMsg);
        } else {
            Log.i(gDebugLogTagName, formattedMsg);
        }
    }

    public void d(String msg){
        if (gLogLevel >= Log.DEBUG) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }
        final String formattedMsg = formattedLogMessage(msg);
        if (gEnableDebugLogFile) {
            mDebugLogger.debug(formattedMsg);
        } else {
            Log.i(gDebugLogTagName, formattedMsg);
        }
    }

    public void i(String msg){
        if (gLogLevel >= Log.INFO) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }
        final String formattedMsg = formattedLogMessage(msg);
        if (gEnableDebugLogFile) {
            mDebugLogger.info(formattedMsg);
        } else {
            Log.i(gDebugLogTagName, formattedMsg);
        }
    }

    public void w(String msg) {
        if (gLogLevel >= Log.WARN) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }
        log_warn(msg);
    }

    public void e(String msg){
        if (gLogLevel >= Log.ERROR) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }
        log_error(msg);
    }

    public void w(Throwable e){
        if (gLogLevel >= Log.WARN) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        // A null throwable logs nothing.
        if(e == null){
            return;
        }

        String errorLog = Log.getStackTraceString(e);
        log_warn(errorLog);
    }

    public void w(String msg, Throwable e){
        if (gLogLevel >= Log.WARN) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }


        // The message and the stack trace are joined into one entry so they stay together in the
        // log.
        String errorLog = msg + '\n' +
                Log.getStackTraceString(e);
        log_warn(errorLog);
    }

    public void e(Throwable e){
        if (gLogLevel >= Log.ERROR) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(e == null){
            return;
        }

        String errorLog = Log.getStackTraceString(e);
        log_error(errorLog);
    }

    public void e(String msg, Throwable e){
        if (gLogLevel >= Log.ERROR) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }

        String errorLog = msg + '\n' +
                Log.getStackTraceString(e);

        log_error(errorLog);
    }

    /** Event Log - written to the event log file and/or logcat */
    public void event(String msg){
        // Events skip gLogLevel entirely. They need at least one event flag and an enabled module,
        // and with both flags on a message goes to the file and to logcat.
        if (!gEnableEventLogcat && !gEnableEventLogFile) {
            return;
        }

        if(!isModuleLogEnabled()) {
            return;
        }

        if(msg == null) {
            msg = "";
        }
        final String formattedMsg = formattedLogMessage(msg);
        if (gEnableEventLogFile) {
            if (mEventFileLogger != null) {
                mEventFileLogger.info(formattedMsg);
            }
        }
        if (gEnableEventLogcat) {
            Log.i(gEventLogTagName, formattedMsg);
        }
    }

    public static class ThLogModuleConfig{
        /**
         * Volatile and shared by every logger built from this config, so toggling it enables or
         * silences all of them at once.
         */
        public volatile boolean mEnableLog = false;

        public ThLogModuleConfig(boolean enableLog){
            mEnableLog = enableLog;
        }
    }

    /**
     * Each pair of hex characters becomes one byte, e.g. "4a" gives 74. An odd trailing character
     * is dropped, and a bad pair is printed and left as 0 in the output.
     */
    public static byte[] hexToByte(String hexString){
        int len = hexString.length()/2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            try{
                result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Hex-decodes the argument and XORs byte i with byte i mod n of STATIC_STR_KEY, n being its
     * length, then reads the result as UTF-8. For example, three input bytes with a two-byte key
     * are combined with key bytes 0, 1, 0.
     */
    public static String getDecryptedLogTag(String key){

        byte[] keyArray = hexToByte(key);

        String xor = STATIC_STR_KEY;
        byte[] xorKey = xor.getBytes();
        int xorKeyLen = xorKey.length;
        byte[] keyBytes = new byte[keyArray.length];

        for (int i = 0; i < keyArray.length; i++) {
            keyBytes[i] = (byte)(keyArray[i] ^ xorKey[i % xorKeyLen]);
        }

        return new String(keyBytes, Charset.forName("UTF-8"));
    }

    /**
     * Must run before any logger for the module is created, including static ones such as
     * RemoteConfigValueParser.gDebug, because loggers capture the config object at construction.
     */
    public static void registerCommonModule(boolean enableLog){
        gLogModuleConfigs.put("Common", new ThLogModuleConfig(enableLog));
    }

    public static ThLog createCommonLogger(String tag){
        return new ThLog(gLogModuleConfigs.get("Common"), tag);
    }

    /**
     * Looks up the class's hex tag, decodes it and builds a Common-module logger with the result.
     */
    public static ThLog fromClass(Class<?> clazz){
        if(gEncryptedTagNameMap.get(clazz) == null){
            if(gExceptionWhenNoThLogFoundOfClass) {
                throw new NullPointerException("You must define the ThLogTag of the class, " + clazz.getName());
            }else{
                return createCommonLogger(getDecryptedLogTag(""));
            }
        }

        return createCommonLogger(getDecryptedLogTag(gEncryptedTagNameMap.get(clazz)));
    }

}
