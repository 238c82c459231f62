/*
 * Stand-in for the MetaWear board API (a device): the accelerometer. Its acceleration samples
 * reach their routes only while both the module and the acceleration producer are started.
 */
package com.mbientlab.metawear.module;

import com.mbientlab.metawear.AsyncDataProducer;
import com.mbientlab.metawear.MetaWearBoard;

public class Accelerometer implements MetaWearBoard.Module {

    /**
     * Fed samples come at whatever rate they are fed, so commit has nothing to set.
     */
    public static final class ConfigEditor {

        private ConfigEditor() {
        }

        public ConfigEditor odr(float odr) {
            // The rate is ignored, whereas the MetaWear API's commit writes it to the sensor.
            return this;
        }

        public void commit() {
        }
    }

    private boolean started;
    private final AsyncDataProducer acceleration = new AsyncDataProducer() {
        @Override
        protected boolean isRunning() {
            return started && super.isRunning();
        }
    };

    public ConfigEditor configure() {
        return new ConfigEditor();
    }

    /**
     * Samples are float[] {x, y, z} in g.
     */
    public AsyncDataProducer acceleration() {
        return acceleration;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
