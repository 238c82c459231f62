/*
 * Stand-in for the MetaWear board API (a device): the ambient light sensor. Its illuminance
 * samples reach their routes while the module is started.
 */
package com.mbientlab.metawear.module;

import com.mbientlab.metawear.AsyncDataProducer;
import com.mbientlab.metawear.MetaWearBoard;

public class AmbientLightLtr329 implements MetaWearBoard.Module {

    private final AsyncDataProducer illuminance = new AsyncDataProducer();

    /**
     * Samples are Float, in lux.
     */
    public AsyncDataProducer illuminance() {
        return illuminance;
    }

    public void start() {
        illuminance.start();
    }

    public void stop() {
        illuminance.stop();
    }
}
