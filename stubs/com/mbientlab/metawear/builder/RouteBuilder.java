/*
 * Stand-in for the MetaWear board API (a device): configures a route from its source.
 */
package com.mbientlab.metawear.builder;

public interface RouteBuilder {
    void configure(RouteComponent source);
}
