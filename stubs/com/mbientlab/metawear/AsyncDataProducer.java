/*
 * Stand-in for the MetaWear board API (a device): a module's stream of samples. Each sample fed
 * while the producer runs goes through every route added to it.
 */
package com.mbientlab.metawear;

import com.mbientlab.metawear.builder.RouteBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;

public class AsyncDataProducer {

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private boolean started;

    /**
     * Builds the route at once, so the task is already complete.
     */
    public Task<Route> addRouteAsync(RouteBuilder builder) {
        RouteNode source = new RouteNode();
        builder.configure(source);
        Route route = new Route(source);
        routes.add(route);
        return Task.forResult(route);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * A module that must be started as well overrides this.
     */
    protected boolean isRunning() {
        return started;
    }

    void feed(Object sample) {
        if (isRunning()) {
            for (Route route : routes) {
                route.push(sample);
            }
        }
    }

    void removeRoutes() {
        routes.clear();
    }
}
