/*
 * Stand-in for the MetaWear board API (a device): the steps a RouteBuilder chains onto a data
 * producer's samples.
 */
package com.mbientlab.metawear.builder;

import com.mbientlab.metawear.Subscriber;
import com.mbientlab.metawear.builder.filter.Comparison;
import com.mbientlab.metawear.builder.filter.ThresholdOutput;
import com.mbientlab.metawear.builder.function.Function1;

/**
 * The MetaWear API declares more operations here, such as log, limit and delay.
 */
public interface RouteComponent {
    RouteComponent map(Function1 function);

    RouteComponent average(byte samples);

    RouteComponent filter(ThresholdOutput output, Number threshold);

    RouteComponent filter(Comparison comparison, Number reference);

    /**
     * Marks a point that each following to() branches from, until end().
     */
    RouteComponent multicast();

    RouteComponent to();

    RouteComponent end();

    /**
     * Hands each value to the subscriber.
     */
    RouteComponent stream(Subscriber subscriber);
}
