package com.oracle.iot.cwservice.sensor.module;

import bolts.Continuation;
import bolts.Task;

import com.mbientlab.metawear.Data;
import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.Route;
import com.mbientlab.metawear.Subscriber;
import com.mbientlab.metawear.builder.RouteBuilder;
import com.mbientlab.metawear.builder.RouteComponent;
import com.mbientlab.metawear.builder.filter.Comparison;
import com.mbientlab.metawear.builder.filter.ThresholdOutput;
import com.mbientlab.metawear.builder.function.Function1;
import com.mbientlab.metawear.module.Accelerometer;
import com.oracle.iot.cwservice.sensor.data.Fall;
import com.oracle.iot.cwservice.sensor.data.FallListener;
import com.oracle.iot.cwservice.service.OutputService;

/**
 * Reports a fall when free fall lasts more than 630 ms. The listener is fixed at construction and
 * may be null, in which case only logging happens.
 */
public class AccelerometerSensorModule extends SensorModuleBase<Accelerometer> {

    private final FallListener listener;

    public AccelerometerSensorModule(
            final OutputService outputService,
            final MetaWearBoard mwBoard,
            final FallListener listener) {
        super(outputService, mwBoard, Accelerometer.class);
        this.listener = listener;
    }

    @Override
    public void configure() {
        module.configure()
                .odr(50f) // Sampling frequency of 50Hz
                .commit();
    }

    @Override
    public void start() {
        module.acceleration().addRouteAsync(new RouteBuilder() {
            // Set by the entry branch and read by the exit branch. It is 0 until the first entry,
            // and an exit before any entry reports no fall.
            private long enterTime;

            @Override
            public void configure(final RouteComponent source) {
                // RSS of x, y and z, averaged over 4 samples (80 ms at 50 Hz), then cut at 0.5 g.
                // At rest, about 1 g gives 1; in free fall, near 0 g gives -1. Multicast feeds
                // both the entry and the exit branch.
                source.map(Function1.RSS).average((byte) 4)
                        .filter(ThresholdOutput.BINARY, 0.5f)
                        .multicast()
                        .to().filter(Comparison.EQ, -1).stream(new Subscriber() {
                    @Override
                    public void apply(final Data data, Object... env) {
                        outputService.logInfo(String.format("%s: Entered Free Fall", data.formattedTimestamp()));
                        enterTime = System.currentTimeMillis();
                    }
                })
                        .to().filter(Comparison.EQ, 1).stream(new Subscriber() {
                    @Override
                    public void apply(final Data data, Object... env) {
                        // Check when fall has ended if over 2 m boundary
                        // Use an approximated time threshold due to Metawear board only returning 1 or -1
                        // No idea how fast or slow the fall was
                        // 630 ms is roughly the time to fall 2 m from rest
                        if (listener != null && enterTime != 0
                                && (System.currentTimeMillis() - enterTime) > 630L) {
                            // For now, only have one default generic stub and not grab actual
                            // accelerometer values
                            // There's a lot of other uses for other values such as x, y, z axis time
                            // gravity adjusted acceleration
                            listener.onFall(new Fall(1, 1, 1, 0, 0, 0));
                            outputService.logInfo(String.format("%s: FreeFall boundary of 2m crossed", data.formattedTimestamp()));
                        }
                        outputService.logInfo(String.format("%s: Exited Free Fall", data.formattedTimestamp()));
                    }
                }).end();
            }
        }).continueWith(new Continuation<Route, Object>() {
            @Override
            public Object then(Task<Route> task) throws Exception {
                if (task.isFaulted()) {
                    outputService.logError("Unable to add free fall route: " + task.getError().getMessage());
                    return null;
                }
                outputService.logInfo("Starting accelerometer");
                module.acceleration().start();
                module.start();
                return null;
            }
        });
    }

    @Override
    public void stop() {
        module.acceleration().stop();
        module.stop();
    }
}
