/*
 * Callback through which a detected fall is passed to its receivers.
 */
package com.oracle.iot.cwservice.sensor.data;

public interface FallListener {
    void onFall(Fall alert);
}
