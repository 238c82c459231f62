/*
 * Turns asynchronous events from the IOT service and the master device into Android notifications.
 * New messages arrive as JSON in onNewMessage, hazard geofence changes arrive through
 * onLocationChanged and are looked up in a database snapshot, and checked-state changes are mapped
 * to a string resource. Every path ends in displayNotification, which builds a view intent whose
 * URI scheme names the kind of event and posts it under an ID chosen for that kind. Events are
 * received only between start() and stop().
 */
package com.oracle.iot.cwservice.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.data.DataSet;
import com.oracle.iot.cwservice.data.HazardSeverity;
import com.oracle.iot.cwservice.data.TrackedHazard;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.GeofenceState;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays notifications about new messages, detected hazards, etc.
 */
public final class NotificationSender extends ICWMasterDeviceListener.Stub
        implements IOTService.Listener {

    /**
     * MEDIUM and HIGH both map to PRIORITY_HIGH. Any other priority string gives null, which
     * displayNotification turns into PRIORITY_DEFAULT.
     */
    private static final HashMap<String, Integer> MESSAGE_TO_NOTIFICATION_PRIORITY =
            new HashMap<>(3);

    /**
     * All three severities map to PRIORITY_HIGH. A severity missing from the map gives null and
     * therefore the default priority.
     */
    private static final HashMap<HazardSeverity, Integer> HAZARD_TO_NOTIFICATION_PRIORITY =
            new HashMap<>(3);

    /**
     * String resource for the text of each checked-state type. There are seven types, matching the
     * capacity.
     */
    private static final HashMap<CheckedState.Type, Integer> CHECKED_STATE_TO_NOTIFICATION_MESSAGE =
            new HashMap<>(7);

    /**
     * A single fixed ID, so each new message notification replaces the previous one.
     */
    private static final int NEW_MESSAGE_NOTIFICATION_ID = 0x10000000;

    /**
     * Bit ORed onto the masked hazard id. The bits 28, 29 and 30 used by the three ID kinds never
     * overlap, so message, hazard and checked-state notifications never replace each other.
     */
    private static final int HAZARD_NOTIFICATION_ID_BASE = 0x20000000;

    /**
     * Keeps the low 28 bits (0x0FFFFFFF). Hazard ids that differ only above bit 27 share one
     * notification ID.
     */
    private static final int HAZARD_NOTIFICATION_ID_MASK = (1 << 28) - 1;

    /**
     * A fixed ID, so only the latest checked-state change is shown.
     */
    private static final int CHECKED_STATE_NOTIFICATION_ID = 0x40000000;

    static {
        MESSAGE_TO_NOTIFICATION_PRIORITY.put("LOW", Notification.PRIORITY_LOW);
        MESSAGE_TO_NOTIFICATION_PRIORITY.put(
                "MEDIUM", Notification.PRIORITY_HIGH);
        MESSAGE_TO_NOTIFICATION_PRIORITY.put(
                "HIGH", Notification.PRIORITY_HIGH);
    }

    static {
        HAZARD_TO_NOTIFICATION_PRIORITY.put(
                HazardSeverity.MODERATE, Notification.PRIORITY_HIGH);
        HAZARD_TO_NOTIFICATION_PRIORITY.put(
                HazardSeverity.IMPORTANT, Notification.PRIORITY_HIGH);
        HAZARD_TO_NOTIFICATION_PRIORITY.put(
                HazardSeverity.CRITICAL, Notification.PRIORITY_HIGH);
    }

    static {
        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.ON_DUTY_LEAVING, R.string.on_duty_leaving);

        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.ON_DUTY_ON_SITE, R.string.on_duty_on_site);
        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.ON_DUTY_OFF_SITE, R.string.on_duty_off_site);

        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.ON_BREAK_OFF_SITE, R.string.on_break_off_site);

        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.ON_BREAK_ON_SITE, R.string.on_break_on_site);

        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.OFF_DUTY_OFF_SITE, R.string.off_duty_off_site);
        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.put(
                CheckedState.Type.OFF_DUTY_ON_SITE, R.string.off_duty_on_site);
    }

    @NonNull private final Context applicationContext;
    @NonNull private final OutputService outputService;
    @NonNull private final MasterDevice masterDevice;
    @NonNull private final IOTService iotService;
    @NonNull private final NotificationManager notificationManager;

    /**
     * Creates a new notification sender.
     *
     * @param applicationContext Application context
     * @param outputService Output service
     * @param masterDevice Synthetic master device
     * @param iotService IOT service to listen to for new messages
     */
    public NotificationSender(@NonNull Context applicationContext,
                              @NonNull OutputService outputService,
                              @NonNull MasterDevice masterDevice,
                              @NonNull IOTService iotService) {
        this.applicationContext = applicationContext;
        this.outputService = outputService;
        this.masterDevice = masterDevice;
        this.iotService = iotService;
        // Looked up once here and reused for every notify call.
        notificationManager = (NotificationManager) applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Starts the notification sender, including listening to asynchronous notifications.
     */
    public void start() {
        // Registers with both event sources. stop() unregisters them in reverse order.
        iotService.registerListener(this);
        masterDevice.registerListener(this);
    }

    /**
     * Stops the notification sender, including listening to asynchronous notifications.
     */
    public void stop() {
        masterDevice.unregisterListener(this);
        iotService.unregisterListener(this);
    }

    /**
     * Reads id, priority, senderName and text. A malformed document or any missing field logs the
     * error and posts nothing.
     */
    @Override
    public void onNewMessage(@NonNull String messageJson) {
        long messageId;
        Integer notificationPriority;
        String notificationTitle;
        String notificationMessage;

        try {
            JSONObject jsonObject = new JSONObject(messageJson);
            messageId = jsonObject.getLong("id");

            String priority = jsonObject.getString("priority");
            notificationPriority = MESSAGE_TO_NOTIFICATION_PRIORITY.get(priority);

            String senderName = jsonObject.getString("senderName");
            notificationTitle = applicationContext.getString(R.string.new_message_notification,
                    senderName);

            notificationMessage = jsonObject.getString("text");
        } catch (JSONException e) {
            outputService.logError("Failed to process notification message");
            outputService.logError(e.getMessage());
            return;
        }

        outputService.logInfo(notificationMessage);
        // Every message shares one ID, so only the newest is visible. The message id becomes the
        // scheme-specific part of the view URI, e.g. id 42 gives "cw.message:42".
        displayNotification(NEW_MESSAGE_NOTIFICATION_ID, notificationPriority,
                "cw.message", Long.toString(messageId),
                notificationTitle, notificationMessage, null);
    }

    @Override
    public void onLocationChanged(@NonNull Location location,
                                  @NonNull AreaStateMap locationStates,
                                  @NonNull AreaStateMap hazardStates,
                                  @NonNull AreaStateMap projectStates) {
        // The tracked-hazard set is fetched once per call and used for every hazard entry.
        DataSet<Long, TrackedHazard> trackedHazards =
                masterDevice.getDatabaseSnapshot().get(DataBase.TRACKED_HAZARDS);

        for (Map.Entry<Long, AreaState> hazardState : hazardStates.entrySet()) {
            Long hazardId = hazardState.getKey();
            AreaState state = hazardState.getValue();
            GeofenceState crossingState = state.getCrossingState();
            GeofenceState approachingState = state.getApproachingState();

            // Approaching takes precedence. It applies when the worker is not inside the crossing
            // geofence and the approaching state has just ENTERED or MATERIALIZED. Otherwise only
            // the crossing state decides, and crossing states other than the three handled below
            // do nothing.
            if (!crossingState.isInside() && (approachingState == GeofenceState.ENTERED ||
                                              approachingState == GeofenceState.MATERIALIZED)) {
                outputService.logError("Approaching hazard " + hazardId);
                displayHazardNotification(trackedHazards, hazardId,
                        R.string.approaching, R.string.approaching_hazard_notification);
            } else {
                switch (crossingState) {
                    case ENTERED:
                        // Fall-through to materialized
                    case MATERIALIZED:
                        outputService.logError("Entered hazard " + hazardId);
                        displayHazardNotification(trackedHazards, hazardId,
                                R.string.inside, R.string.inside_hazard_notification);
                        break;
                    // Exiting only logs. No notification is posted or removed.
                    case EXITED:
                        outputService.logError("Exited hazard " + hazardId);
                        break;
                }
            }
        }

        // No notifications for project areas.
    }

    /**
     * This callback and the next three exist only to satisfy the listener interface. Pressure,
     * illuminance, device state and worker association produce no notifications.
     */
    @Override
    public void onPressureChanged(float pressure) {
        // Ignored.
    }

    @Override
    public void onIlluminanceChanged(float illuminance) {
        // Ignored.
    }

    @Override
    public void onDeviceStateChanged(@NonNull DeviceState deviceState) {
        // Ignored.
    }

    @Override
    public void onWorkerAssociated(@NonNull WorkerInfo associatedWorker) {
        // Ignored.
    }

    @Override
    public void onCheckedStateChanged(@NonNull CheckedState state) {
        // Uses the fixed checked-state ID, so each change replaces the previous notification.
        displayCheckedStateNotification(state);
    }

    private void displayCheckedStateNotification(@NonNull CheckedState state) {
        // Priority is null and so falls back to the default priority. The empty scheme-specific
        // part gives the URI "cw.checkedstate:".
        displayNotification(CHECKED_STATE_NOTIFICATION_ID, null,
                "cw.checkedstate", "",
                applicationContext.getString(R.string.worker_status_changed),
                applicationContext.getString(
                        CHECKED_STATE_TO_NOTIFICATION_MESSAGE.get(state.getType())),
                null);
    }

    /**
     * The hazard id is resolved against the snapshot. An id absent from the snapshot is skipped
     * without any log or notification.
     */
    private void displayHazardNotification(@NonNull DataSet<Long, TrackedHazard> trackedHazards,
                                           long hazardId,
                                           int sspPrefixResourceId, int titleResourceId) {
        TrackedHazard hazard = trackedHazards.get(hazardId);

        if (hazard != null) {
            // & binds tighter than |, so the ID is (id & mask) | base. Example: hazard 0x30000007
            // is cast to int, masked to 0x7 and ORed to 0x20000007. The URI part is the localized
            // prefix, '/', and the id. The subject is formatted into the title, the action becomes
            // the content text and the message becomes the subtext.
            displayNotification((int) hazardId & HAZARD_NOTIFICATION_ID_MASK |
                            HAZARD_NOTIFICATION_ID_BASE,
                    HAZARD_TO_NOTIFICATION_PRIORITY.get(hazard.getSeverity()),
                    "cw.hazard",
                    applicationContext.getString(sspPrefixResourceId) + '/' + hazardId,
                    applicationContext.getString(titleResourceId, hazard.getSubject()),
                    hazard.getAction(),
                    hazard.getMessage());
        }
    }

    /**
     * Builds and posts one auto-cancelling notification that vibrates by default. Tapping it
     * launches a VIEW intent for the scheme:ssp URI.
     */
    private void displayNotification(int id,
                                     @Nullable Integer priority,
                                     @NonNull String scheme, @NonNull String ssp,
                                     @NonNull String title,
                                     @Nullable String message,
                                     @Nullable String details) {
        // Intent to view the message.
        Intent messageIntent = new Intent(Intent.ACTION_VIEW);
        // Every PendingIntent below uses request code 0, so only the URI distinguishes them. Two
        // notifications with the same URI share one PendingIntent, which FLAG_UPDATE_CURRENT
        // updates in place.
        messageIntent.setData(Uri.fromParts(scheme, ssp, null));
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Intent describing the activity to be displayed when the notification is selected.
        PendingIntent intent = PendingIntent.getActivity(applicationContext, 0, messageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification builder and message for the mobile device.
        Notification.Builder builder = new Notification.Builder(applicationContext)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(priority != null ? priority.intValue() : Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(intent)
                .setContentText(message);
        // The subtext is set only when details exist. Message notifications and checked-state
        // notifications pass null here.
        if (details != null) {
            builder.setSubText(details);
        }

        // Notification is built and given to the system to be displayed.
        Notification notification = builder.build();
        // Posting with an ID that is already shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(id, notification);
    }
}
