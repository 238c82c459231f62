package com.oracle.iot.cwservice.utils;

import java.text.MessageFormat;

/**
 * Represent a range, both end including.
 */
public final class Range {

    private final double min;

    private final double max;

    /**
     * @param min lower end of the range
     * @param max upper end of the range
     */
    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * Checks whether this range and the other range share at least one value.
     * @param other the other range to compare
     * @return true if the ranges overlap
     */
    public boolean overlaps(Range other) { // Both ends including.
        // Touching ends count as overlap: [0, 1] and [1, 2] overlap, while [0, 1] and [1.5, 2] do
        // not.
        return max >= other.min && min <= other.max;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = true;

        if (this != o) {
            if (!(o instanceof Range)) {
                result = false;
            } else {
                Range that = (Range) o;
                // Exact comparison with no tolerance, so ranges that differ by rounding are not
                // equal.
                if (min != that.min || max != that.max) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        long minLong = Double.doubleToLongBits(min);
        long maxLong = Double.doubleToLongBits(max);
        // Folds each double's 64 bits into one value, as Double.hashCode does, and combines the
        // two with a multiplier of 31.
        return (int) (31L * (minLong >>> 32 ^ minLong) + (maxLong >>> 32 ^ maxLong));
    }

    @Override
    public String toString() {
        // The quoted braces print as literal braces, for example "Range { min: 1, max: 2 }". The
        // numbers follow the default locale's format.
        return MessageFormat.format("Range '{' min: {0}, max: {1} '}'", min, max);
    }

}
