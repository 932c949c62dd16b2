package com.dradaria.infra.log;

/**
 * Log levels from the most to the least verbose. Logger compares their ordinals, so the order
 * matters.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
