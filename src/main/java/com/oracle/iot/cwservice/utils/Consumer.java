package com.oracle.iot.cwservice.utils;

/**
 * Like {@link java.util.function.Consumer}
 */
public interface Consumer<T> {

    /**
     * Receives one value and returns nothing; any effect on that value or elsewhere is up to the
     * implementation.
     */
    void accept(T t);

}
