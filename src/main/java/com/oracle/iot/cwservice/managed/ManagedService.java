/*
 * Lifecycle the controller drives: start, then stop followed by reset.
 */
package com.oracle.iot.cwservice.managed;

public interface ManagedService {

    void start();

    void stop();

    void reset();

}
