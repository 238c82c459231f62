/*
 * Stand-in for the MetaWear board API (a device): outputs of a threshold filter().
 */
package com.mbientlab.metawear.builder.filter;

public enum ThresholdOutput {
    /**
     * 1 when the value crosses the threshold upward, -1 when downward.
     */
    BINARY
}
