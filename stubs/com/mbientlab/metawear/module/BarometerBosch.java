/*
 * Stand-in for the MetaWear board API (a device): the barometer. Its pressure samples reach their
 * routes while the module is started.
 */
package com.mbientlab.metawear.module;

import com.mbientlab.metawear.AsyncDataProducer;
import com.mbientlab.metawear.MetaWearBoard;

public class BarometerBosch implements MetaWearBoard.Module {

    public enum FilterCoeff {
        AVG_16
    }

    public enum OversamplingMode {
        ULTRA_HIGH
    }

    /**
     * Fed samples are taken as they are fed, so commit has nothing to set.
     */
    public static final class ConfigEditor {

        private ConfigEditor() {
        }

        public ConfigEditor filterCoeff(FilterCoeff coeff) {
            // Like the other setters here, this ignores its value, whereas the MetaWear API's
            // commit writes these settings to the sensor.
            return this;
        }

        public ConfigEditor pressureOversampling(OversamplingMode mode) {
            return this;
        }

        public ConfigEditor standbyTime(float time) {
            return this;
        }

        public void commit() {
        }
    }

    private final AsyncDataProducer pressure = new AsyncDataProducer();

    public ConfigEditor configure() {
        return new ConfigEditor();
    }

    /**
     * Samples are Float, in Pa.
     */
    public AsyncDataProducer pressure() {
        return pressure;
    }

    public void start() {
        pressure.start();
    }

    public void stop() {
        pressure.stop();
    }
}
