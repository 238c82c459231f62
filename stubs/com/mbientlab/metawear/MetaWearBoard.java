/*
 * Stand-in for the MetaWear board API (a device): the board with its accelerometer, barometer and
 * ambient light modules. The device's part is played by whoever feeds it samples (a test or the
 * start example): each sample runs through the routes of the matching producer while the board is
 * connected and that producer is started.
 */
package com.mbientlab.metawear;

import com.mbientlab.metawear.module.Accelerometer;
import com.mbientlab.metawear.module.AmbientLightLtr329;
import com.mbientlab.metawear.module.BarometerBosch;

import bolts.Task;

public class MetaWearBoard {

    /**
     * A function of the board, looked up with getModule.
     */
    public interface Module {
    }

    public interface UnexpectedDisconnectHandler {
        void disconnected(int status);
    }

    private final Accelerometer accelerometer = new Accelerometer();
    private final BarometerBosch barometer = new BarometerBosch();
    private final AmbientLightLtr329 ambientLight = new AmbientLightLtr329();
    private final Module[] modules = {accelerometer, barometer, ambientLight};
    private boolean connected;
    private UnexpectedDisconnectHandler unexpectedDisconnectHandler;

    /**
     * Returns null for a module the board does not have.
     */
    public <T extends Module> T getModule(Class<T> moduleClass) {
        for (Module module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public Task<Void> connectAsync() {
        connected = true;
        // Succeeds at once with no Bluetooth link, so this connect never fails; MetaWear's
        // connectAsync can fail or time out.
        return Task.forResult(null);
    }

    public Task<Void> disconnectAsync() {
        connected = false;
        return Task.forResult(null);
    }

    public void onUnexpectedDisconnect(UnexpectedDisconnectHandler handler) {
        unexpectedDisconnectHandler = handler;
    }

    /**
     * Removes every route added to the modules' producers.
     */
    public void tearDown() {
        // Only routes are removed here, whereas MetaWear's tearDown also frees other resources on
        // the board, such as loggers and timers.
        accelerometer.acceleration().removeRoutes();
        barometer.pressure().removeRoutes();
        ambientLight.illuminance().removeRoutes();
    }

    /**
     * Device side: an acceleration sample, x, y and z in g.
     */
    public void feedAcceleration(float x, float y, float z) {
        if (connected) {
            accelerometer.acceleration().feed(new float[] {x, y, z});
        }
    }

    /**
     * Device side: a pressure sample in Pa.
     */
    public void feedPressure(float pascals) {
        if (connected) {
            barometer.pressure().feed(pascals);
        }
    }

    /**
     * Device side: an illuminance sample in lux.
     */
    public void feedIlluminance(float lux) {
        if (connected) {
            ambientLight.illuminance().feed(lux);
        }
    }

    /**
     * Device side: the connection drops; the handler set by onUnexpectedDisconnect gets the status.
     */
    public void loseConnection(int status) {
        connected = false;
        if (unexpectedDisconnectHandler != null) {
            unexpectedDisconnectHandler.disconnected(status);
        }
    }
}
