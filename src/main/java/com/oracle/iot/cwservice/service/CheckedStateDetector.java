/*
 * Keeps a worker's checked state (on duty, on break or off duty, on or off a project site) in step
 * with the project areas the master device reports, and synchronizes that state with a server over
 * HTTP. A factory builds one detector per associated worker; start launches the request queue,
 * registers for master device callbacks and fetches the server's state. Each location update
 * stores the project crossing states and dispatches through the visitor overloads on the cached
 * checked state, and each overload may post a new state to the master device through the handler.
 * States reported back through onCheckedStateChanged are cached and PUT to the server, except the
 * leaving state, which instead runs a timer that checks the worker off duty if they stay outside
 * the project too long.
 */
package com.oracle.iot.cwservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.oracle.iot.cwservice.managed.AssociatedWorkerServiceFactory;
import com.oracle.iot.cwservice.managed.ManagedService;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.preferences.Key;
import com.oracle.iot.cwservice.utils.JsonWithHeaders;
import com.oracle.iot.cwservice.utils.JsonWithHeadersRequest;
import com.oracle.iot.cwservice.utils.NetworkUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckedStateDetector
    extends ICWMasterDeviceListener.Stub
    implements
    Response.Listener<JsonWithHeaders>,
    Response.ErrorListener,
    CheckedState.Visitor,
    DeviceState.Visitor,
    ManagedService
{
    /**
     * Returns a factory that fixes the context, master device and output sink, so each created
     * detector differs only in server URL and worker.
     */
    public static AssociatedWorkerServiceFactory
    getFactory(
        final Context context,
        final MasterDevice masterDevice,
        final OutputService outputService
    ) {
        return new AssociatedWorkerServiceFactory() {
            @Override
            public ManagedService
            create(
                final String        serverUrl,
                final WorkerInfo    workerInfo
            ) {
                return new CheckedStateDetector(
                    context,
                    masterDevice,
                    serverUrl,
                    workerInfo,
                    outputService
                );
            }
        };
    }

    /**
     * Keeps the latest project map, then lets the cached checked state pick its visit overload,
     * which decides whether a transition is due; position and the location and hazard maps play no
     * part.
     */
    @Override
    public void
    onLocationChanged(
        final Location          position,
        final AreaStateMap      locationStates,
        final AreaStateMap      hazardStates,
        final AreaStateMap      projectStates
    ) throws RemoteException {
        this.projectStates = projectStates;
        this.checkedState.accept(this);
    }

    /**
     * Pressure, illuminance, device state and worker association do not affect the checked state,
     * so these callbacks and the device state visits do nothing.
     */
    @Override
    public void
    onPressureChanged(
        final float pressure
    ) {
    }

    @Override
    public void
    onIlluminanceChanged(
        final float illuminance
    ) {
    }

    @Override
    public void
    onDeviceStateChanged(
        final DeviceState   deviceState
    ) throws RemoteException {
    }

    @Override
    public void
    visit(
        DeviceState.Unprovisioned   state
    ) {
    }

    @Override
    public void
    visit(
        DeviceState.Nonactivated    nonactivated
    ) {
    }

    @Override
    public void
    visit(
        DeviceState.Activated   activated
    ) {
    }

    @Override
    public void
    onWorkerAssociated(
        final WorkerInfo    associatedWorker
    ) throws RemoteException {
    }

    /**
     * Caching here means the next location update is judged against this state; ON_DUTY_LEAVING is
     * only a local grace period and is never sent to the server.
     */
    @Override
    public void
    onCheckedStateChanged(
        final CheckedState  checkedState
    ) throws RemoteException {
        this.checkedState = checkedState;
        if( this.checkedState.getType() != CheckedState.Type.ON_DUTY_LEAVING )
            putServerCheckedState();
    }

    /**
     * The queue is started before any request is added, and the initial GET is issued after
     * registration so the server state and live location updates both feed the master device.
     */
    @Override
    public void
    start() {
        this.queue.start();
        this.masterDevice.registerListener(this);
        getServerCheckedState();
    }

    /**
     * Reverses start: callbacks stop arriving first, so no new requests are queued while the queue
     * shuts down.
     */
    @Override
    public void
    stop() {
        this.masterDevice.unregisterListener(this);
        this.queue.stop();
    }

    @Override
    public void
    reset() {
    }

    /**
     * Until the first location update the project map is empty and the state is off duty off site;
     * the no-argument Handler binds to the Looper of the constructing thread, which must have one.
     */
    private
    CheckedStateDetector(
        final Context       context,
        final MasterDevice  masterDevice,
        final String        serverUrl,
        final WorkerInfo    workerInfo,
        final OutputService outputService
    ) {
        this.context        = context;
        this.masterDevice   = masterDevice;
        this.serverUrl      = serverUrl;
        this.workerInfo     = workerInfo;
        this.outputService  = outputService;
        this.queue          = Volley.newRequestQueue(this.context);
        this.checkedState   = new CheckedState.OffDutyOffSite();
        this.projectStates  = new AreaStateMap();
        this.handler        = new Handler();
    }

    private void
    putServerCheckedState() {
        try {
            final long      workerId    = this.workerInfo.getId();
            // The "#" number pattern keeps the id free of grouping separators: worker id 1234567
            // gives ".../employees/1234567/checkedState", not "1,234,567".
            final String    uri         = MessageFormat.format(
                "{0}/connectedWorker/privateclientapi/v2/employees/{1,number,#}/checkedState",
                this.serverUrl,
                workerId
            );
            // Sends the cached state as the JSON body; success is only logged, while failures go
            // to this object's onErrorResponse, and a JSONException from toJSONObject skips the
            // request entirely.
            final Request   request     =
            new JsonWithHeadersRequest(
                Request.Method.PUT,
                uri,
                this.checkedState.toJSONObject(),
                this.workerInfo.getUserName(),
                this.workerInfo.getPassword(),
                Collections.<String, String>emptyMap(),
                new Response.Listener<JsonWithHeaders>() {
                    @Override
                    public void
                    onResponse(
                        final JsonWithHeaders data
                    ) {
                        CheckedStateDetector
                            .this
                            .outputService
                            .logInfo("CheckedState on server updated");
                    }
                },
                this
            );
            this.queue.add(request);
        }
        catch( JSONException e ) {
            this.outputService.logError(e.getMessage());
        }
    }

    private void
    getServerCheckedState() {
        final long      workerId    = this.workerInfo.getId();
        final String    uri         = MessageFormat.format(
            "{0}/connectedWorker/privateclientapi/v2/employees/{1,number,#}/checkedState",
            this.serverUrl,
            workerId
        );
        // This object is both listener and error listener, so the server's answer is handled by
        // onResponse below.
        final Request   request     =
        new JsonWithHeadersRequest(
            Request.Method.GET,
            uri,
            null,
            this.workerInfo.getUserName(),
            this.workerInfo.getPassword(),
            Collections.<String, String>emptyMap(),
            this,
            this
        );
        this.queue.add(request);
    }

    /**
     * Used only for the initial GET: the "state" string names a CheckedState.Type constant, and
     * that type builds the concrete state from the rest of the body.
     */
    @Override
    public void
    onResponse(
        final JsonWithHeaders   data
    ) {
        try {
            JSONObject          body        = data.getBody();
            final CheckedState.Type type    =
                CheckedState.Type.valueOf(
                    body.getString("state")
                );
            final CheckedState  state       = type.create(body);
            // Applied through the handler, like location-driven transitions, rather than set
            // directly from the network callback.
            scheduleCheckedStateChangeNotification(state);
        }
        catch( JSONException | IllegalArgumentException e ) {
            // An unknown "state" value makes valueOf throw IllegalArgumentException.
            this.outputService.logError("Failed to process CheckedState from response");
            this.outputService.logError(e.getMessage());
        }
    }

    @Override
    public void
    onErrorResponse(
        final VolleyError   error
    ) {
        NetworkUtils.reportError(
            this.outputService,
            "CheckedState synchronization",
            error
        );
    }

    @Override
    public void
    visit(
        final CheckedState.OnDutyLeaving    state
    ) {
        /*
         *  Transition when the project boundary is entered again
         */
        if( insideProject(state, this.projectStates) )
            scheduleCheckedStateChangeNotification(
                new CheckedState.OnDutyOnSite(state.getProjectId())
            );
    }

    @Override
    public void
    visit(
        final CheckedState.OnDutyOnSite state
    ) {
        /*
         *  Transition to leaving state means that user can be outside
         *  project site only for some time; after that the user is
         *  checked off duty unless the project site is entered again.
         */
        if( outsideProject(state, this.projectStates) ) {
            // The leaving state is posted first, then the timer is armed with off duty off site as
            // the state to apply when the grace period runs out.
            scheduleCheckedStateChangeNotification(
                new CheckedState.OnDutyLeaving(state.getProjectId())
            );
            scheduleTransitionFromLeavingState(new CheckedState.OffDutyOffSite());
        }
    }

    @Override
    public void
    visit(
        final CheckedState.OnDutyOffSite    state
    ) {
        /*
         *  Transition when the project boundary is entered
         */
        if( insideProject(state, this.projectStates) )
            scheduleCheckedStateChangeNotification(
                new CheckedState.OnDutyOnSite(state.getProjectId())
            );
    }

    @Override
    public void
    visit(
        final CheckedState.OnBreakOnSite    state
    ) {
        /*
         *  Transition when the project boundary is left
         */
        if( outsideProject(state, this.projectStates) )
            scheduleCheckedStateChangeNotification(
                new CheckedState.OnBreakOffSite(state.getProjectId())
            );
    }

    @Override
    public void
    visit(
        final CheckedState.OnBreakOffSite   state
    ) {
        /*
         *  Transition when the project boundary is entered
         */
        if( insideProject(state, this.projectStates) )
            scheduleCheckedStateChangeNotification(
                new CheckedState.OnBreakOnSite(state.getProjectId())
            );
    }

    @Override
    public void
    visit(
        final CheckedState.OffDutyOnSite    state
    ) {
        /*
         *  Transition to OFF_DUTY_OFF_SITE when the project boundary is left
         */
        if( outsideProject(state, this.projectStates) )
            scheduleCheckedStateChangeNotification(
                new CheckedState.OffDutyOffSite()
            );
    }

    @Override
    public void
    visit(
        final CheckedState.OffDutyOffSite   state
    ) {
        /*
         *  Go on duty at the first project whose boundary is entered
         */
        for(Map.Entry<Long, AreaState> e: this.projectStates.entrySet()) {
            // Only the first inside project found is used; the break keeps one location update
            // from posting several on-duty states.
            if( e.getValue().getCrossingState().isInside() ) {
                scheduleCheckedStateChangeNotification(
                    new CheckedState.OnDutyOnSite(e.getKey())
                );
                break;
            }
        }
    }

    /**
     * setCheckedState runs later on the handler's thread, after the current callback has returned,
     * so every state change from this class passes through one thread in posting order.
     */
    private void
    scheduleCheckedStateChangeNotification(
        final CheckedState  state
    ) {
        this.handler.post(
            new Runnable() {
                @Override
                public void
                run() {
                    CheckedStateDetector.this.masterDevice.setCheckedState(state);
                }
            }
        );
    }

    /**
     * The timer's target state is applied only if the master device is still leaving when the
     * runnable fires.
     */
    private void
    scheduleTransitionFromLeavingState(
        final CheckedState  state
    ) {
        final
        SharedPreferences   preferences =
            PreferenceManager.getDefaultSharedPreferences(this.context);
        // The setting is stored as a string with "5" as default, giving 5 * 60 * 1000 = 300000 ms;
        // a non-numeric value makes parseLong throw NumberFormatException.
        final long
        minutes =
            Long.parseLong(
                preferences.getString(
                    Key.MAX_MINUTES_IN_LEAVING_STATE,
                    "5"
                )
            );
        final long  millis = minutes * 60 * 1000;
        this.handler.postAtTime(
            new Runnable() {
                @Override
                public void
                run() {
                    final CheckedState  currentState =
                        CheckedStateDetector.this.masterDevice.getCheckedState();
                    if( currentState.getType() == CheckedState.Type.ON_DUTY_LEAVING ) {
                        final
                        CheckedState.OnDutyLeaving  leavingState =
                            (CheckedState.OnDutyLeaving)currentState;
                        // The leaving state's own timestamp is measured against
                        // SystemClock.uptimeMillis(), so a stale timer cannot end a newer leaving
                        // period: leaving at minute 0, returning at minute 2 and leaving again at
                        // minute 3 makes the first timer see 2 elapsed minutes at minute 5 and do
                        // nothing, while the second timer acts at minute 8.
                        if( SystemClock.uptimeMillis() - leavingState.getTimeStamp() >= millis )
                            CheckedStateDetector.this.masterDevice.setCheckedState(state);
                    }
                }
            },
            SystemClock.uptimeMillis() + millis
        );
    }

    /**
     * A project missing from the map counts as not inside, so an empty map puts every
     * project-bound state outside.
     */
    private boolean
    insideProject(
        final CheckedState.ProjectBoundCheckedState checkedState,
        final AreaStateMap                          projectStates
    ) {
        final long      projectID   = checkedState.getProjectId();
        final AreaState projectState = projectStates.get(projectID);
        return projectState != null && projectState.getCrossingState().isInside();
    }

    private boolean
    outsideProject(
        final CheckedState.ProjectBoundCheckedState checkedState,
        final AreaStateMap                          projectStates
    ) {
        return !insideProject(checkedState, projectStates);
    }

    private final Context           context;
    private final MasterDevice      masterDevice;
    private final String            serverUrl;
    private final WorkerInfo        workerInfo;
    private final OutputService     outputService;
    private final RequestQueue      queue;
    /**
     * Last state delivered through onCheckedStateChanged; location updates dispatch on it, and the
     * PUT body is built from it.
     */
    private       CheckedState      checkedState;
    /**
     * Replaced wholesale on each location update; visit overloads look projects up in it by
     * project id.
     */
    private       AreaStateMap      projectStates;
    /**
     * Carries both immediate state changes and the delayed leaving-state timeout; posted runnables
     * are not removed on stop.
     */
    private final Handler           handler;
}
