/*
 * Builds the whole logback configuration in code each time configureLogBackDirectly runs. It
 * resets the logger context, then builds a rolling file appender from a size trigger, a fixed
 * window of archives and a pattern encoder. It adds a logcat appender, attaches both appenders to
 * the root logger at DEBUG, and finally logs the device name and version code as the first line
 * under the new setup.
 */
package com.normeto.playbook.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

/**
 * Sets up logback-android in code: every slf4j logger writes to logcat and to "app.log" in the
 * log directory, which rolls at 1 MB into app.1.log .. app.3.log. These are the files the log
 * upload zips.
 */
public class LogConfigurator {

    private static final String PATTERN = "%d{MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{20} - %msg%n";

    public static void configureLogBackDirectly(String logDir, String phoneName, int versionCode) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops every appender and level already configured, so calling this twice leaves
        // one file appender and one logcat appender, not duplicates.
        context.reset();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setFile(new File(logDir, "app.log").getAbsolutePath());

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(new File(logDir, "app.%i.log").getAbsolutePath());
        // With a window of 1 to 3, each rollover renames app.log to app.1.log, moves app.1 to
        // app.2 and app.2 to app.3, and deletes the old app.3, so disk use stays near 4 MB.
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(3);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>("1MB");
        triggeringPolicy.setContext(context);
        triggeringPolicy.start();

        fileAppender.setEncoder(createEncoder(context, PATTERN));
        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setTriggeringPolicy(triggeringPolicy);
        fileAppender.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        // Only the message, because logcat already records the time and level of each line.
        logcatAppender.setEncoder(createEncoder(context, "%msg"));
        logcatAppender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);

        LoggerFactory.getLogger(LogConfigurator.class).info("device = " + phoneName + " versionCode = " + versionCode);
    }

    private static PatternLayoutEncoder createEncoder(LoggerContext context, String pattern) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(pattern);
        encoder.start();
        return encoder;
    }
}
