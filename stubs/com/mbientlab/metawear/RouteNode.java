/*
 * Stand-in for the MetaWear board API (a device): one step of a route. A value pushed into a step
 * is transformed or dropped by it and, unless dropped, pushed on to every step appended after it.
 */
package com.mbientlab.metawear;

import com.mbientlab.metawear.builder.RouteComponent;
import com.mbientlab.metawear.builder.filter.Comparison;
import com.mbientlab.metawear.builder.filter.ThresholdOutput;
import com.mbientlab.metawear.builder.function.Function1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class RouteNode implements RouteComponent {

    /**
     * Returns the value to pass on, or null to drop it.
     */
    private interface Step {
        Object apply(Object value);
    }

    /**
     * The open multicast points of the route, shared by all its steps; to() branches from the top.
     */
    private final Deque<RouteNode> multicasts;
    private final Step step;
    private final List<RouteNode> next = new ArrayList<>();

    /**
     * The source of a route: passes every sample on.
     */
    RouteNode() {
        this(new ArrayDeque<RouteNode>(), null);
    }

    private RouteNode(Deque<RouteNode> multicasts, Step step) {
        this.multicasts = multicasts;
        this.step = step;
    }

    void push(Object value) {
        Object out = step == null ? value : step.apply(value);
        if (out != null) {
            for (RouteNode node : next) {
                node.push(out);
            }
        }
    }

    private RouteNode append(Step step) {
        RouteNode node = new RouteNode(multicasts, step);
        next.add(node);
        return node;
    }

    /**
     * RSS, the only function: root of the sum of squares of a vector sample.
     */
    @Override
    public RouteComponent map(Function1 function) {
        // The function argument is ignored, so every map computes RSS, whereas the MetaWear API
        // applies whichever Function1 it is given.
        return append(value -> {
            float sum = 0;
            for (float component : (float[]) value) {
                sum += component * component;
            }
            return (float) Math.sqrt(sum);
        });
    }

    /**
     * The mean of the last samples values (of all values while fewer have come).
     */
    @Override
    public RouteComponent average(byte samples) {
        final Deque<Float> window = new ArrayDeque<>();
        return append(value -> {
            window.addLast(((Number) value).floatValue());
            if (window.size() > samples) {
                window.removeFirst();
            }
            float sum = 0;
            for (float v : window) {
                sum += v;
            }
            return sum / window.size();
        });
    }

    /**
     * BINARY, the only output: 1 when the value rises above threshold, -1 when it falls back to it
     * or below, nothing otherwise (nor for the first value).
     */
    @Override
    public RouteComponent filter(ThresholdOutput output, Number threshold) {
        // The output argument is ignored here, whereas the MetaWear API shapes the result by the
        // ThresholdOutput it is given.
        final float limit = threshold.floatValue();
        return append(new Step() {
            private Boolean above;

            @Override
            public Object apply(Object value) {
                boolean now = ((Number) value).floatValue() > limit;
                Boolean before = above;
                above = now;
                if (before == null || before == now) {
                    return null;
                }
                return now ? 1f : -1f;
            }
        });
    }

    /**
     * EQ, the only comparison: passes values equal to reference.
     */
    @Override
    public RouteComponent filter(Comparison comparison, Number reference) {
        // The comparison argument is ignored and equality is always tested, whereas the MetaWear
        // API applies the Comparison it is given.
        return append(value -> ((Number) value).floatValue() == reference.floatValue() ? value : null);
    }

    @Override
    public RouteComponent multicast() {
        multicasts.push(this);
        return this;
    }

    @Override
    public RouteComponent to() {
        return multicasts.peek();
    }

    @Override
    public RouteComponent end() {
        return multicasts.pop();
    }

    @Override
    public RouteComponent stream(Subscriber subscriber) {
        return append(value -> {
            subscriber.apply(new Data(value));
            return value;
        });
    }
}
