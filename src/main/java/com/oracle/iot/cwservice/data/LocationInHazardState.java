/*
 * Enumeration with two constants, UNSAFE and SAFE.
 */
package com.oracle.iot.cwservice.data;

public enum LocationInHazardState {
    UNSAFE,
    SAFE
}
