/*
 * Severity levels of a tracked hazard, matched by exact constant name.
 */
package com.oracle.iot.cwservice.data;

public enum HazardSeverity {
    MODERATE,
    IMPORTANT,
    CRITICAL,
}
