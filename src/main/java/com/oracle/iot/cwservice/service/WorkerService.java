/*
 * Android service that creates and wires the worker components when created and tears them down
 * when destroyed. onCreate builds the master device and IOT service and starts the notification
 * sender before both, so its listeners are in place before either starts. It then publishes
 * binders in a map keyed by intent action and starts the sensor manager, location tracker and
 * associated-service controller. onDestroy stops the components, and onBind returns the binder
 * registered for the intent's action.
 */
package com.oracle.iot.cwservice.service;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oracle.iot.cwservice.account.WorkerAuthenticator;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.data.DataSynchronizer;
import com.oracle.iot.cwservice.managed.AssociatedWorkerServiceFactory;
import com.oracle.iot.cwservice.managed.AssociatedWorkerServicesController;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.LocationTracker;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.sensor.SensorManager;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Top-level class for the Worker Service.
 */
public final class WorkerService extends Service {

    /**
     * Created during field initialization, so it exists before onCreate. It is shared by every
     * component and is never stopped, which lets onDestroy still log through it.
     */
    @NonNull
    private final OutputService outputService = new OutputService();

    @NonNull
    private final DataBase dataBase = new DataBase();

    /**
     * This field and those below are assigned only in onCreate and remain null before it runs.
     */
    @NonNull
    private MasterDevice masterDevice;
    @NonNull
    private IOTService iotService;
    @NonNull
    private NotificationSender notificationSender;
    @NonNull
    private SensorManager sensorManager;
    @NonNull
    private LocationTracker locationTracker;
    @NonNull
    private AssociatedWorkerServicesController servicesController;

    /**
     * Map of interface names -> remotely-accessible IBinder implementations supplied
     * by this service.
     */
    @NonNull
    private Map<String, IBinder> serviceMap;

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed. The intent and flags
        // are not used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Configure an uncaught exception handler
        configureUncaughtExceptionHandler();

        // Use application context as the service context
        Context context = getApplicationContext();


        // Initialize the master device and IOT service
        masterDevice = new MasterDevice(context, outputService);
        iotService = new IOTService(context, outputService, masterDevice);
        notificationSender = new NotificationSender(context, outputService, masterDevice, iotService);
        // The sender registers with both sources before they start, so their earliest events
        // already reach it.
        notificationSender.start();
        masterDevice.start();
        iotService.start();

        // Any long-running service provided by this one is initialized here. If any of them
        // complies with IBinder and is meant to be accessible from remote clients, its reference
        // is added to serviceMap.
        serviceMap = new HashMap<>(2);
        // Keys are fully qualified interface names, so a client binds with an intent whose action
        // is, for example, ICWOutput's class name.
        serviceMap.put(ICWOutput.class.getName(), outputService);
        serviceMap.put(ICWMasterDevice.class.getName(), masterDevice);
        // The account framework binds with ACTION_AUTHENTICATOR_INTENT and receives the
        // authenticator's binder.
        serviceMap.put(AccountManager.ACTION_AUTHENTICATOR_INTENT,
                new WorkerAuthenticator(context).getIBinder());
        sensorManager = new SensorManager(context, outputService, masterDevice);
        // The IOT service is registered before the sensor manager starts, so the first readings
        // reach it.
        sensorManager.registerListener(iotService);
        sensorManager.start();
        locationTracker = new LocationTracker(context, outputService, masterDevice, dataBase);
        locationTracker.start();

        servicesController =
                new AssociatedWorkerServicesController(masterDevice, outputService);
        // The controller is given both factories before start(). It is constructed with the master
        // device and the output service.
        servicesController.setFactories(Arrays.<AssociatedWorkerServiceFactory>asList(
                DataSynchronizer.getFactory(context, outputService, dataBase),
                CheckedStateDetector.getFactory(context, masterDevice, outputService)));
        servicesController.start();

        outputService.logInfo("Worker service started");
    }

    @Override
    public void onDestroy() {
        // Stop all services in reverse creation order
        servicesController.stop();
        locationTracker.stop();
        sensorManager.stop();
        iotService.stop();
        masterDevice.stop();
        // The sender unregisters only after its two event sources have stopped.
        notificationSender.stop();
        outputService.logInfo("Worker service stopped");
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // An unknown or null action matches no key and returns null, which refuses the binding.
        return serviceMap.get(intent.getAction());
    }


    private void configureUncaughtExceptionHandler() {
        // Logs an uncaught exception, then hands it to the previous default handler, which ends
        // the process as Android does.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler, so it applies to every thread without its own
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
                outputService.logError(MessageFormat.format(
                        "Uncaught {0} exception from {1} with message {2}",
                        ex.getClass().getSimpleName(), thread.getName(), ex.getMessage()));
                // If no handler was installed before, the exception is only logged and the handler
                // returns.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });
    }
}
