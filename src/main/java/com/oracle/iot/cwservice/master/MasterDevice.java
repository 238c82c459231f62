/*
 * Holds the live state of this device and serves it over a binder stub. That state is the
 * provisioning state, the position with its three area state maps, pressure, illuminance, the
 * associated worker and the checked state. Each setter writes its volatile field while holding
 * notificationLock and posts a snapshot Notification to a background HandlerThread. There,
 * NotificationRunnable broadcasts the snapshot to every registered remote listener, while getters
 * read the fields with no lock. The associated worker is kept in an Android account, restored by
 * start() and saved or removed by setAssociatedWorker. stop() needs start() to have run, since
 * bgLooper is only assigned there.
 */
package com.oracle.iot.cwservice.master;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteCallbackList;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.service.OutputService;

import java.util.Objects;

public final class MasterDevice extends ICWMasterDevice.Stub {

    /**
     * User-data keys on the worker account for the id and username; the password goes through
     * AccountManager's own password slot instead.
     */
    private static final String ACCOUNT_WORKER_ID = "id";
    private static final String ACCOUNT_WORKER_USERNAME = "username";
    private final OutputService outputService;

    /**
     * RemoteCallbackList tracks listeners by binder and drops those whose process has died, so
     * dead clients need no manual cleanup.
     */
    private final RemoteCallbackList<ICWMasterDeviceListener> masterListeners;
    private final AccountManager accountManager;
    private final Account workerAccount;

    /**
     * Serialises every setter so that state changes and their posted notifications happen in the
     * same order; it also guards the handler assignment in start().
     */
    private final Object notificationLock;
    private Looper bgLooper;
    private Handler bgHandler;

    /**
     * These are volatile so that getters called on binder threads see the latest values without
     * taking notificationLock.
     */
    private volatile DataBase.Reader databaseSnapshot;
    private volatile DeviceState deviceState;
    private volatile Location position;
    /**
     * Starts empty and is replaced as a whole object by setDeviceLocation, never edited in place
     * here.
     */
    private volatile AreaStateMap locationStates;
    private volatile AreaStateMap hazardStates;
    private volatile AreaStateMap projectStates;
    private volatile float pressure;
    private volatile float illuminance;
    private volatile WorkerInfo associatedWorker;
    private volatile CheckedState checkedState;

    public MasterDevice(Context applicationContext,
                        OutputService outputService) {

        this.outputService = outputService;
        this.masterListeners = new RemoteCallbackList<>();

        this.accountManager = AccountManager.get(applicationContext);
        this.workerAccount = new Account(
                applicationContext.getString(R.string.user_account_name),
                applicationContext.getString(R.string.user_account_type));

        this.notificationLock = new Object();

        this.locationStates = new AreaStateMap();
        this.hazardStates = new AreaStateMap();
        this.projectStates = new AreaStateMap();

        this.deviceState = new DeviceState.Unprovisioned();
        this.checkedState = new CheckedState.OffDutyOffSite();
        // NaN marks "no reading yet" until the first setPressure or setIlluminance call.
        this.pressure = Float.NaN;
        this.illuminance = Float.NaN;
    }

    public void start() {

        HandlerThread bgThread = new HandlerThread("Master Device Notification Thread");
        bgThread.start();
        // Assigning under the lock means a setter sees either a null handler, and skips posting,
        // or a fully built one.
        synchronized (notificationLock) {
            bgLooper = bgThread.getLooper();
            bgHandler = new Handler(bgLooper);
        }

        // Restored straight into the field with no notification, so listeners registered later
        // must call getAssociatedWorker to learn it.
        associatedWorker = restoreWorkerAccount();
    }

    public void stop() {
        // quitSafely still runs messages that are already due and then stops; posts made
        // afterwards are not delivered.
        bgLooper.quitSafely();
    }

    public void setDeviceState(DeviceState deviceState) {
        synchronized (notificationLock) {
            // Objects.equals also handles nulls; re-setting an equal state is silent, with no log
            // and no notification.
            if (!Objects.equals(this.deviceState, deviceState)) {
                outputService.logInfo("Setting state to " + deviceState);
                this.deviceState = deviceState;
                notifyListeners(new DeviceStateNotification(deviceState));
            }
        }
    }

    public void setDeviceLocation(
            DataBase.Reader databaseSnapshot,
            Location position,
            AreaStateMap locationStates,
            AreaStateMap hazardStates,
            AreaStateMap projectStates) {

        // Unlike the other setters, there is no equality check here, so every call notifies even
        // when nothing changed.
        synchronized (notificationLock) {
            this.databaseSnapshot = databaseSnapshot;
            this.position = position;
            this.locationStates = locationStates;
            this.hazardStates = hazardStates;
            this.projectStates = projectStates;
            notifyListeners(new LocationNotification(
                    position,
                    locationStates,
                    hazardStates,
                    projectStates));
        }
    }

    public void setPressure(float pressure) {
        // Every call notifies, including repeated values or NaN.
        synchronized (notificationLock) {
            this.pressure = pressure;
            notifyListeners(new PressureNotification(pressure));
        }
    }

    public void setIlluminance(float illuminance) {
        synchronized (notificationLock) {
            this.illuminance = illuminance;
            notifyListeners(new IlluminanceNotification(illuminance));
        }
    }

    @Override
    public void setAssociatedWorker(WorkerInfo associatedWorker) {
        synchronized (notificationLock) {
            // WorkerInfo.equals compares id, username and password, so a password change alone
            // counts as a new worker and is saved again.
            if (!Objects.equals(this.associatedWorker, associatedWorker)) {
                outputService.logInfo("Setting worker to " +
                        (associatedWorker != null ? associatedWorker.getId() : null));
                this.associatedWorker = associatedWorker;
                // The account is written on the calling thread while the lock is held; only the
                // notification is delivered later on the background thread.
                saveWorkerAccount(associatedWorker);
                notifyListeners(new AssociatedWorkerNotification(associatedWorker));
            }
        }
    }

    @Override
    public void setCheckedState(CheckedState checkedState) {
        synchronized (notificationLock) {
            // A repeated value is logged but not broadcast.
            if (Objects.equals(this.checkedState, checkedState)) {
                outputService.logInfo("Already in checkedState == " + checkedState);
            } else {
                outputService.logInfo("Setting CheckedState to " + checkedState);
                this.checkedState = checkedState;
                notifyListeners(new CheckedStateNotification(checkedState));
            }
        }
    }

    public DataBase.Reader getDatabaseSnapshot() {
        return databaseSnapshot;
    }

    @Override
    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public Location getPosition() {
        return position;
    }

    @Override
    public AreaStateMap getLocationStates() {
        return locationStates;
    }

    @Override
    public AreaStateMap getHazardStates() {
        return hazardStates;
    }

    @Override
    public AreaStateMap getProjectStates() {
        return projectStates;
    }

    @Override
    public float getPressure() {
        return pressure;
    }

    @Override
    public float getIlluminance() {
        return illuminance;
    }

    @Override
    public WorkerInfo getAssociatedWorker() {
        return associatedWorker;
    }

    @Override
    public CheckedState getCheckedState() {
        return checkedState;
    }

    @Override
    public void registerListener(ICWMasterDeviceListener listener) {
        masterListeners.register(listener);
    }

    @Override
    public void unregisterListener(ICWMasterDeviceListener listener) {
        masterListeners.unregister(listener);
    }

    /**
     * Every caller holds notificationLock, which makes the read of the non-volatile bgHandler
     * consistent. Before start(), the notification is dropped, but the field has already been
     * updated.
     */
    private void notifyListeners(Notification notification) {

        if (bgHandler != null) {
            bgHandler.post(new NotificationRunnable(notification));
        }
    }

    /**
     * The id is stored as a decimal string, for example "42" becomes 42L. A missing id means no
     * worker, so null is returned and the username and password are not read.
     */
    private WorkerInfo restoreWorkerAccount() {

        String workerIdString = accountManager.getUserData(workerAccount, ACCOUNT_WORKER_ID);
        return workerIdString != null
                ? new WorkerInfo(Long.parseLong(workerIdString),
                                 accountManager.getUserData(workerAccount, ACCOUNT_WORKER_USERNAME),
                                 accountManager.getPassword(workerAccount))
                : null;
    }

    /**
     * A non-null worker adds the account, which has no effect if it already exists, and then
     * overwrites its data. A null worker removes the whole account.
     */
    private void saveWorkerAccount(WorkerInfo workerInfo) {

        if (null != workerInfo) {
            accountManager.addAccountExplicitly(workerAccount, null, null);
            modifyWorkerAccount(
                    Long.toString(workerInfo.getId()),
                    workerInfo.getUserName(),
                    workerInfo.getPassword());
        } else {
            accountManager.removeAccount(workerAccount, null, null);
        }
    }

    /**
     * The id is converted to a string by the caller because account user data only holds strings.
     */
    private void modifyWorkerAccount(String workerId, String workerUsername, String workerPassword) {
        accountManager.setUserData(workerAccount, ACCOUNT_WORKER_ID, workerId);
        accountManager.setUserData(workerAccount, ACCOUNT_WORKER_USERNAME, workerUsername);
        accountManager.setPassword(workerAccount, workerPassword);
    }

    /**
     * Each notification captures the values at the moment of the change, so the background thread
     * delivers that snapshot even if the fields have changed again by then.
     */
    private static final class DeviceStateNotification implements Notification {

        private final DeviceState deviceState;

        DeviceStateNotification(DeviceState deviceState) {
            this.deviceState = deviceState;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onDeviceStateChanged(this.deviceState);
        }
    }

    private static final class CheckedStateNotification implements Notification {

        private final CheckedState checkedState;

        CheckedStateNotification(CheckedState checkedState) {
            this.checkedState = checkedState;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onCheckedStateChanged(this.checkedState);
        }
    }

    private static final class LocationNotification implements Notification {

        private final Location position;
        private final AreaStateMap locationStates;
        private final AreaStateMap hazardStates;
        private final AreaStateMap projectStates;

        LocationNotification(
                Location position,
                AreaStateMap locationStates,
                AreaStateMap hazardStates,
                AreaStateMap projectStates) {

            this.position = position;
            this.locationStates = locationStates;
            this.hazardStates = hazardStates;
            this.projectStates = projectStates;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onLocationChanged(
                    this.position,
                    this.locationStates,
                    this.hazardStates,
                    this.projectStates);
        }
    }

    private static final class PressureNotification implements Notification {

        private final float pressure;

        PressureNotification(float pressure) {
            this.pressure = pressure;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onPressureChanged(this.pressure);
        }
    }

    private static final class IlluminanceNotification implements Notification {

        private final float illuminance;

        IlluminanceNotification(float illuminance) {
            this.illuminance = illuminance;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onIlluminanceChanged(this.illuminance);
        }
    }

    private static final class AssociatedWorkerNotification implements Notification {

        private final WorkerInfo associatedWorker;

        AssociatedWorkerNotification(WorkerInfo associatedWorker) {
            this.associatedWorker = associatedWorker;
        }

        @Override
        public void sendTo(ICWMasterDeviceListener listener) throws Exception {
            listener.onWorkerAssociated(this.associatedWorker);
        }
    }

    /**
     * sendTo may throw; NotificationRunnable catches the exception so that one failing listener
     * does not stop the rest.
     */
    private interface Notification {

        void sendTo(ICWMasterDeviceListener listener) throws Exception;
    }

    /**
     * Not static, because it reads the enclosing masterListeners.
     */
    private final class NotificationRunnable implements Runnable {

        private final Notification notification;

        NotificationRunnable(Notification notification) {
            this.notification = notification;
        }

        @Override
        public void run() {
            // beginBroadcast fixes the listener set for this loop. Each sendTo exception, such as
            // a call to a dead process, is swallowed, so finishBroadcast is always reached.
            int listenerCount = masterListeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    this.notification.sendTo(masterListeners.getBroadcastItem(i));
                } catch (Exception ignored) { }
            }
            // Must pair with beginBroadcast or the next broadcast fails.
            masterListeners.finishBroadcast();
        }
    }
}
