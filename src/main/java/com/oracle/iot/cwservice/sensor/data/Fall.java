/*
 * Immutable holder for the six float readings of a fall alert, three acceleration axes and three
 * rotation axes. The constructor sets them once and the getters only return them. No check is
 * made, so NaN or infinite values pass through as given.
 */
package com.oracle.iot.cwservice.sensor.data;

/**
 * A fall alert: the acceleration and rotation values reported with it.
 */
public final class Fall {

    private final float accelX;
    private final float accelY;
    private final float accelZ;
    private final float gyroX;
    private final float gyroY;
    private final float gyroZ;

    /**
     * Arguments are stored in the order given, so swapping two of them in a call is not caught
     * here.
     */
    public Fall(final float accelX, final float accelY, final float accelZ,
                final float gyroX, final float gyroY, final float gyroZ) {
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
        this.gyroX = gyroX;
        this.gyroY = gyroY;
        this.gyroZ = gyroZ;
    }

    public float getAccelX() {
        return accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public float getGyroX() {
        return gyroX;
    }

    public float getGyroY() {
        return gyroY;
    }

    public float getGyroZ() {
        return gyroZ;
    }
}
