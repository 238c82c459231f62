/*
 * Stand-in for the MetaWear board API (a device): receives each value a route streams.
 */
package com.mbientlab.metawear;

public interface Subscriber {
    void apply(Data data, Object... env);
}
