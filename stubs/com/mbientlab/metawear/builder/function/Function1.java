/*
 * Stand-in for the MetaWear board API (a device): functions of one sample for map().
 */
package com.mbientlab.metawear.builder.function;

/**
 * The MetaWear API has more functions, ABS_VALUE, RMS and SQRT among them.
 */
public enum Function1 {
    /**
     * Root of the sum of squares of a vector sample.
     */
    RSS
}
