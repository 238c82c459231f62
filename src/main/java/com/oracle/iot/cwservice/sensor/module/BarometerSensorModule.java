/*
 * Streams pressure readings from the board's Bosch barometer into the master device. configure
 * sets the filter, oversampling and standby time. start adds a route asynchronously whose
 * subscriber passes each reading to setPressure, and only once the route exists is the barometer
 * started; if adding the route fails, the error is logged and the barometer stays off.
 */
package com.oracle.iot.cwservice.sensor.module;

import bolts.Continuation;
import bolts.Task;

import com.mbientlab.metawear.Data;
import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.Route;
import com.mbientlab.metawear.Subscriber;
import com.mbientlab.metawear.builder.RouteBuilder;
import com.mbientlab.metawear.builder.RouteComponent;
import com.mbientlab.metawear.module.BarometerBosch;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.service.OutputService;

public class BarometerSensorModule extends SensorModuleBase<BarometerBosch> {

    private final MasterDevice masterDevice;

    public BarometerSensorModule(
            final OutputService outputService,
            final MasterDevice masterDevice,
            final MetaWearBoard mwBoard) {
        super(outputService, mwBoard, BarometerBosch.class);
        this.masterDevice = masterDevice;
    }

    @Override
    public void configure() {
        // Asks for 16-sample averaging, the highest pressure oversampling and 500 ms of standby
        // between measurements; commit writes these to the board.
        module.configure()
                .filterCoeff(BarometerBosch.FilterCoeff.AVG_16)
                .pressureOversampling(BarometerBosch.OversamplingMode.ULTRA_HIGH)
                .standbyTime(500.f)
                .commit();
    }


    @Override
    public void start() {
        module.pressure().addRouteAsync(new RouteBuilder() {
            @Override
            public void configure(RouteComponent source) {
                // Create the subscriber object to receive event data
                source.stream(new Subscriber() {
                    @Override
                    public void apply(Data data, Object... env) {
                        // Each sample is read as a Float and written straight to the master
                        // device, replacing the NaN set at connection.
                        masterDevice.setPressure(data.value(Float.class));
                    }
                });
            }
        }).continueWith(new Continuation<Route, Void>() {
            @Override
            public Void then(Task<Route> task) throws Exception {
                // A failed route returns early, so the barometer is never started and pressure
                // stays NaN.
                if (task.isFaulted()) {
                    outputService.logError("Unable to add pressure route: " + task.getError().getMessage());
                    return null;
                }
                outputService.logInfo("Starting barometer");
                // Started only after the route is in place, so samples produced from the start
                // have a subscriber.
                module.start();
                return null;
            }
        });
    }

    @Override
    public void stop() {
        // Halts sampling; the route added in start is not removed here.
        module.stop();
    }
}
