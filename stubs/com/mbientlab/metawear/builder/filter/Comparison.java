/*
 * Stand-in for the MetaWear board API (a device): comparisons for filter().
 */
package com.mbientlab.metawear.builder.filter;

/**
 * The MetaWear API also has NEQ, LT, LTE, GT and GTE.
 */
public enum Comparison {
    /**
     * Passes values equal to the reference.
     */
    EQ
}
