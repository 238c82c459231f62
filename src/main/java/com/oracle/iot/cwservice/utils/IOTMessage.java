package com.oracle.iot.cwservice.utils;

import android.location.Location;

import oracle.iot.client.device.Alert;
import oracle.iot.client.device.Data;
import oracle.iot.client.device.VirtualDevice;

/**
 * A IOTMessage is an abstraction over an IOT library message (Alert, Data and Attributes) that
 * commonly collects key-values to be sent.
 */
public abstract class IOTMessage {

    /**
     * Sets the device position to the message abstraction
     * @param position the position of the device
     * @return this message
     */
    public final IOTMessage setPosition(Location position) {
        // A null position adds no keys and returns this message unchanged. Otherwise the four
        // location keys are set in this order on the same message.
        return position != null ? set("ora_latitude", position.getLatitude()).set("ora_longitude",
                position.getLongitude()).set("ora_altitude", position.getAltitude()).set(
                "ora_uncertainty", position.getAccuracy()) : this;
    }

    /**
     * Sets the device ambient-light to the message abstraction.
     * @param illuminance the light in the environment where the device is.
     * @return this message
     */
    public final IOTMessage setAmbientLight(Float illuminance) {
        // The argument is a boxed Float, so passing null throws NullPointerException on unboxing.
        // NaN means no reading and leaves the message unchanged.
        return !Float.isNaN(illuminance) ? set("AmbientLight", illuminance) : this;
    }

    /**
     * Sets the device pressure to the message abstraction.
     * @param pressure pressure of the device
     * @return this message
     */
    public final IOTMessage setPressure(Float pressure) {
        // Same rules as setAmbientLight: null throws on unboxing, and NaN adds no "Pressure" key.
        return !Float.isNaN(pressure) ? set("Pressure", pressure) : this;
    }

    /**
     * Factory method for message abstraction as A IOTMessage.
     * @param virtualDevice virtual device source
     * @return the message abstraction
     */
    public static IOTMessage createAttributeMessage(VirtualDevice virtualDevice) {
        // Wraps whatever update() returns; send() on the result calls finish() on it.
        return new AttributeMessageAdapter(virtualDevice.update());
    }

    /**
     * Factory method for message abstraction as a IOTData message type.
     * @param virtualDevice source of the data message
     * @param type of the data message
     * @return the new IOTData message type
     */
    public static IOTMessage createDataMessage(VirtualDevice virtualDevice, String type) {
        return new DataMessageAdapter(virtualDevice.createData(type));
    }

    /**
     * Factory method for message abstraction as a Alert message type.
     * @param virtualDevice source of the alert message
     * @param format of the alert message
     * @return the new Alert typem assage
     */
    public static IOTMessage createAlertMessage(VirtualDevice virtualDevice, String format) {
        return new AlertMessageAdapter(virtualDevice.createAlert(format));
    }

    /**
     * Each create() builds a fresh message, so one factory can serve repeated sends without
     * reusing a message that was already sent.
     */
    public static Factory attributeMessageFactory(final VirtualDevice virtualDevice) {
        return new Factory() {

            @Override
            public IOTMessage create() {
                return createAttributeMessage(virtualDevice);
            }

        };
    }

    /**
     * Every create() call asks the device for a new Data object of the same type.
     */
    public static Factory dataMessageFactory(final VirtualDevice virtualDevice, final String type) {
        return new Factory() {

            @Override
            public IOTMessage create() {
                return createDataMessage(virtualDevice, type);
            }

        };
    }

    /**
     * Every create() call asks the device for a new Alert in the same format.
     */
    public static Factory alertMessageFactory(final VirtualDevice virtualDevice,
            final String format) {
        return new Factory() {

            @Override
            public IOTMessage create() {
                return createAlertMessage(virtualDevice, format);
            }

        };
    }

    /**
     * Implementations return this so calls can be chained, as setPosition relies on.
     */
    public abstract IOTMessage set(String key, Object value);

    /**
     * Delivers the keys set so far. The adapter decides how: finish() for attributes, submit() for
     * data, raise() for alerts.
     */
    public abstract void send();

    /**
     * Factory rule for IOTMessage type.
     */
    public interface Factory {

        IOTMessage create();

    }

    /**
     * Sets values directly on the device object, so they take effect as part of the update that
     * finish() completes.
     */
    private static final class AttributeMessageAdapter extends IOTMessage {

        private final VirtualDevice virtualDevice;

        AttributeMessageAdapter(VirtualDevice virtualDevice) {
            this.virtualDevice = virtualDevice;
        }

        @Override
        public IOTMessage set(String key, Object value) {
            virtualDevice.set(key, value);
            return this;
        }

        @Override
        public void send() {
            virtualDevice.finish();
        }

    }

    private static final class DataMessageAdapter extends IOTMessage {

        private final Data data;

        DataMessageAdapter(Data data) {
            this.data = data;
        }

        @Override
        public IOTMessage set(String key, Object value) {
            data.set(key, value);
            return this;
        }

        @Override
        public void send() {
            data.submit();
        }

    }

    private static final class AlertMessageAdapter extends IOTMessage {

        private final Alert alert;

        AlertMessageAdapter(Alert alert) {
            this.alert = alert;
        }

        @Override
        public IOTMessage set(String key, Object value) {
            alert.set(key, value);
            return this;
        }

        @Override
        public void send() {
            alert.raise();
        }

    }

}
