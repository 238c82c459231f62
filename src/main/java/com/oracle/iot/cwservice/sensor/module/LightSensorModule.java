/*
 * Feeds ambient light readings from the board into the master device. start first asks the board,
 * asynchronously, to add a route that streams illuminance samples to a subscriber, and starts the
 * sensor only once that route exists; stop halts the sensor. module and outputService come from
 * SensorModuleBase, which is built with the AmbientLightLtr329 type.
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
import com.mbientlab.metawear.module.AmbientLightLtr329;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.service.OutputService;

/**
 * Streams every illuminance sample into masterDevice.
 */
public class LightSensorModule extends SensorModuleBase<AmbientLightLtr329> {

    private final MasterDevice masterDevice;

    public LightSensorModule(
            final OutputService outputService,
            final MasterDevice masterDevice,
            final MetaWearBoard mwBoard) {
        super(outputService, mwBoard, AmbientLightLtr329.class);
        this.masterDevice = masterDevice;
    }

    @Override
    public void configure() {
        // The sensor's default gain and measurement rate are kept.
    }

    @Override
    public void start() {
        module.illuminance().addRouteAsync(new RouteBuilder() {
            @Override
            public void configure(RouteComponent source) {
                source.stream(new Subscriber() {
                    @Override
                    public void apply(Data data, Object... env) {
                        // Each sample overwrites the value that MetawearDevice set to NaN on
                        // connect.
                        masterDevice.setIlluminance(data.value(Float.class));
                    }
                });
            }
        }).continueWith(new Continuation<Route, Void>() {
            @Override
            public Void then(Task<Route> task) throws Exception {
                // On a faulted task the sensor is left unstarted, so no illuminance reaches
                // masterDevice until start is called again.
                if (task.isFaulted()) {
                    outputService.logError("Unable to add illuminance route: " + task.getError().getMessage());
                    return null;
                }
                outputService.logInfo("Starting ambient light");
                // Starting the sensor only after the route is in place means every sample it
                // produces goes through the subscriber above.
                module.start();
                return null;
            }
        });
    }

    @Override
    public void stop() {
        module.stop();
    }
}
