package com.oracle.iot.cwservice.sensor.module;

/**
 * MetawearDevice calls configure and then start on every connect, and stop on destroy.
 */
public interface SensorModule {
    void configure();

    void start();

    void stop();

    /**
     * Whether the board has the module; MetawearDevice skips the other calls when it has not.
     */
    boolean isAvailable();
}
