/*
 * Stand-in for the MetaWear board API (a device): a value streamed by a route, with the time it
 * was streamed.
 */
package com.mbientlab.metawear;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Data {

    private final Object value;
    private final long timestamp;

    Data(Object value) {
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The value as the given class: Float after a route step or for pressure and illuminance,
     * float[] {x, y, z} for a raw acceleration sample.
     */
    public <T> T value(Class<T> clazz) {
        return clazz.cast(value);
    }

    public String formattedTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
    }
}
