// Stand-in for the Conviva SDK (com.conviva): system settings.
package com.conviva.api;

public class SystemSettings {
    public enum LogLevel { DEBUG, INFO, WARNING, ERROR, NONE }

    public LogLevel logLevel = LogLevel.NONE;
    public boolean allowUncaughtExceptions = true;
}
