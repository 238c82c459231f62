package com.oracle.iot.cwservice.utils;

/**
 * Like {@link java.util.function.Predicate}
 */
public interface Predicate<T> {

    /**
     * Returns true when the value matches; callers decide what matching means.
     */
    boolean test(T t);

}
