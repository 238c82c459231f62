/*
 * Stand-in for the MetaWear board API (a device): a route added to a data producer, running the
 * chain its RouteBuilder configured on each sample.
 */
package com.mbientlab.metawear;

public final class Route {

    private final RouteNode source;

    Route(RouteNode source) {
        this.source = source;
    }

    void push(Object sample) {
        source.push(sample);
    }
}
