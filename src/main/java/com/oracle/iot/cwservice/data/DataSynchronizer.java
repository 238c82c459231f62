/*
 * Periodically pulls changes to tracked locations and hazards for one worker from the server and
 * applies them to the shared DataBase. start launches a background handler thread, and each
 * message there triggers runSynchronization, which builds a chain of two HTTP read steps followed
 * by a database update step. Each read step queues a Volley GET and, on response, runs the next
 * step. The final step commits the collected operations in one write session and schedules the
 * next round, while an error travels down the chain and also reschedules. lock guards stopped and
 * the current chain, so that stop cancels the running chain and no new round starts after it.
 */
package com.oracle.iot.cwservice.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.oracle.iot.cwservice.managed.AssociatedWorkerServiceFactory;
import com.oracle.iot.cwservice.managed.ManagedService;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.service.OutputService;
import com.oracle.iot.cwservice.utils.JsonUtils;
import com.oracle.iot.cwservice.utils.JsonWithHeaders;
import com.oracle.iot.cwservice.utils.JsonWithHeadersRequest;
import com.oracle.iot.cwservice.utils.NetworkUtils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSynchronizer implements Handler.Callback, ManagedService {
    /** Time between successive synchronization operations. */
    private final static int SYNCHRONIZATION_DELAY_MS = 10000;

    /** Additional fetch time to cover the time difference between server and client. */
    private final static int BACKOFF_TIME_MS = 10000;

    /**
     * Supplies the worker id used in the request URLs and the user name and password sent with
     * every request.
     */
    private final WorkerInfo workerInfo;
    private final DataBase dataBase;
    private final String serverUrl;
    private final RequestQueue queue;
    private final Context context;
    private final OutputService outputService;
    /**
     * Shared by handleMessage and stop, so a round cannot begin while stop is shutting down the
     * queue and cancelling the chain.
     */
    private final Object lock;

    /**
     * Snapshot time of the last finished round. It starts at 0, so the first round asks for
     * everything since time 0.
     */
    private long lastSyncTime;
    /**
     * Head of the chain started most recently. It begins as a do-nothing chain so that stop works
     * even before the first round.
     */
    private SynchronizationStep lastSynchronizationSequence;

    private Handler bgHandler;
    private Looper bgLooper;
    /**
     * Set only by stop and read only under lock in handleMessage.
     */
    private boolean stopped;

    /**
     * The returned factory captures the shared context, output service and database, and builds
     * one synchronizer per server URL and worker.
     */
    public static AssociatedWorkerServiceFactory getFactory(Context context, OutputService outputService, DataBase dataBase) {
        return new AssociatedWorkerServiceFactory() {
            @Override
            public ManagedService create(String serverUrl, WorkerInfo workerInfo) {
                return new DataSynchronizer(context, outputService, dataBase, serverUrl, workerInfo);
            }
        };
    }

    private DataSynchronizer(Context context, OutputService outputService, DataBase dataBase, String serverUrl, WorkerInfo workerInfo) {
        this.outputService = outputService;
        this.dataBase = dataBase;
        this.serverUrl = serverUrl;
        this.workerInfo = workerInfo;
        this.context = context;
        // Each synchronizer owns its own Volley request queue, which stop shuts down.
        this.queue = Volley.newRequestQueue(this.context);
        this.lock = new Object();
        this.lastSynchronizationSequence = new NullSynchronizationSequence();
    }

    @Override
    public void start() {
        HandlerThread bgThread = new HandlerThread("Location Tracker");
        bgThread.start();
        bgLooper = bgThread.getLooper();
        bgHandler = new Handler(bgLooper, this);
        // The first round is posted at once. Later rounds are posted only by the chain's finish or
        // failure callbacks, so each round schedules the next one itself.
        bgHandler.sendEmptyMessage(0);
    }

    @Override
    public void stop() {
        // Because cancelling happens under lock, handleMessage either sees stopped and skips, or
        // has already stored its chain, which is then cancelled here.
        synchronized (lock) {
            //cancelEverything
            queue.stop();
            stopped = true;
            lastSynchronizationSequence.cancel();
        }
        // Quitting the looper after the lock is released drops any delayed synchronization message
        // still pending.
        bgLooper.quit();
    }

    @Override
    public void reset() {
        // write() blocks until any other writer, such as an update step in progress, has
        // committed.
        DataBase.Writer writer = dataBase.write();
        writer.get(DataBase.TRACKED_LOCATIONS).clear();
        writer.get(DataBase.TRACKED_HAZARDS).clear();
        writer.commitAndRelease();
    }

    @Override
    public boolean handleMessage(Message message) {
        synchronized (lock) {
            if (!stopped) {
                runSynchronization();
            }
            // Returning true tells Handler the message was handled.
            return true;
        }
    }

    private void runSynchronization() {
        // Steps back BACKOFF_TIME_MS from the last snapshot time to allow for clock difference,
        // clamped at 0. With lastSyncTime 1,000,000 the request asks for changes since 990,000; in
        // the first round, with lastSyncTime 0, it asks since 0.
        long sinceTime = Math.max(lastSyncTime - BACKOFF_TIME_MS, 0);
        long workerId = workerInfo.getId();
        DataSetUpdateReadStep<Long, TrackedLocation> trackedLocationsUpdateReadStep = new DataSetUpdateReadStep<>(
            outputService,
            queue,
            workerInfo,
            constructSyncResourceUrl(serverUrl, workerId, "locations", sinceTime),
            TrackedLocation.CONVERTER);
        DataSetUpdateReadStep<Long, TrackedHazard> trackedHazardsUpdateReadStep = new DataSetUpdateReadStep<>(
            outputService,
            queue,
            workerInfo,
            constructSyncResourceUrl(serverUrl, workerId, "hazards", sinceTime),
            TrackedHazard.CONVERTER);
        // The update step keeps references to both read steps so it can take their operation lists
        // and snapshot date once they have run.
        DataBaseUpdateStep dataBaseUpdateStep = new DataBaseUpdateStep(dataBase, trackedLocationsUpdateReadStep, trackedHazardsUpdateReadStep);
        // The chain runs in this order: locations read, hazards read, database update. setNext
        // must be called before run, because the callbacks and cancel use nextStep.
        trackedLocationsUpdateReadStep.setNext(trackedHazardsUpdateReadStep);
        trackedHazardsUpdateReadStep.setNext(dataBaseUpdateStep);
        // Stored before running, so stop can cancel this chain even while its requests are in
        // flight.
        lastSynchronizationSequence = trackedLocationsUpdateReadStep;
        trackedLocationsUpdateReadStep.run();
    }

    void onSynchronizationFinished(long dataSnapshotDate) {
        // Only the locations step's snapshot date arrives here. If that response had no
        // Data-Snapshot-Date header, the value is 0 and the next round starts from 0 again.
        this.lastSyncTime = dataSnapshotDate;
        bgHandler.sendEmptyMessageDelayed(0, SYNCHRONIZATION_DELAY_MS);
    }

    void onSynchronizationFailed() {
        bgHandler.sendEmptyMessageDelayed(0, SYNCHRONIZATION_DELAY_MS);
    }

    private static String constructSyncResourceUrl(String serverUrl, long workerId, String syncResourceName, long sinceTime) {
        // The {1,number,#} pattern formats the worker id without grouping separators, for example
        // 12345 rather than 12,345. The since time is rendered by JsonUtils.instantToString.
        return MessageFormat.format("{0}/connectedWorker/privateclientapi/v2/employees/{1,number,#}/tracked/{2}/since/{3}", serverUrl, workerId, syncResourceName, JsonUtils.instantToString(sinceTime));
    }

    /**
     * One link in a singly linked chain. run starts the work and, on success, the next link's run
     * is called. Failure is forwarded with onError, and cancel propagates down the chain.
     */
    private interface SynchronizationStep {
        void setNext(SynchronizationStep nextStep);

        void cancel();

        void run();

        void onError();
    }

    /**
     * {@link DataSynchronizer.SynchronizationStep} that reads updates of the data set from the server in form of update operations.
     */
    private static final class DataSetUpdateReadStep<K, V> implements SynchronizationStep, Response.ErrorListener, Response.Listener<JsonWithHeaders> {
        private final RequestQueue httpClient;
        private final String updateUrl;
        /**
         * Filled by onResponse in the order of the server's items array and read later by the
         * update step. Each step instance serves a single round.
         */
        private final List<DataSet.Operation<K, V>> updateOperations;
        private final JsonConverter<K, V> nodeConverter;
        private final OutputService outputService;
        private final WorkerInfo workerInfo;
        private SynchronizationStep nextStep;
        private boolean cancelled;
        /**
         * Stays 0 unless the response carries a Data-Snapshot-Date header.
         */
        private long dataSnapshotDate;

        DataSetUpdateReadStep(OutputService outputService, RequestQueue httpClient, WorkerInfo workerInfo, String updateUrl, JsonConverter<K, V> nodeConverter) {
            this.outputService = outputService;
            this.httpClient = httpClient;
            this.updateUrl = updateUrl;
            this.nodeConverter = nodeConverter;
            this.workerInfo = workerInfo;
            this.updateOperations = new ArrayList<>();
        }

        List<DataSet.Operation<K, V>> getUpdateOperations() {
            return updateOperations;
        }

        long getDataSnapshotDate() {
            return dataSnapshotDate;
        }

        @Override
        public void setNext(SynchronizationStep nextStep) {
            this.nextStep = nextStep;
        }

        @Override
        public synchronized void cancel() {
            this.cancelled = true;
            // Cancelling also cancels every later step, so the final update step will neither
            // commit nor reschedule.
            this.nextStep.cancel();
        }

        @Override
        public synchronized void run() {
            // A cancelled step queues no request, so the chain stops here and nothing is
            // rescheduled.
            if (!cancelled) {
                // GET with no body, the worker's credentials and no extra headers. This step
                // receives both the success and the error callbacks.
                httpClient.add(new JsonWithHeadersRequest(
                    Request.Method.GET,
                    updateUrl,
                    null,
                    workerInfo.getUserName(),
                    workerInfo.getPassword(),
                    Collections.<String, String>emptyMap(),
                    this,
                    this));
            }
        }

        @Override
        public void onError() {
            // Errors are not handled here but forwarded, so only the final step decides whether to
            // reschedule.
            nextStep.onError();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkUtils.reportError(outputService, "Data synchronization", error);
            onError();
        }

        @Override
        public void onResponse(JsonWithHeaders response) {
            try {
                // Each element of items becomes one data set operation, chosen through
                // UpdateOperation from its lastOperation field.
                JSONArray updateNodes = response.getBody().getJSONArray("items");
                int updateRecordsCount = updateNodes.length();
                for (int i = 0; i < updateRecordsCount; i++) {
                    updateOperations.add(operationFromJsonElement(updateNodes.optJSONObject(i)));
                }
                String dataSnapshotDateStr = response.getHeaders().get("Data-Snapshot-Date");
                if (dataSnapshotDateStr != null) {
                    dataSnapshotDate = JsonUtils.stringToInstant(dataSnapshotDateStr);
                }
                // Runs only after every item has parsed. A parse failure on any item goes to the
                // error path instead, so the partial list is never committed.
                nextStep.run();
            } catch (JSONException | ParseException e) {
                outputService.logError("Failed to convert update data");
                outputService.logError(e.getMessage());
                // keep the synchronization loop alive
                onError();
            }
        }

        private DataSet.Operation<K, V> operationFromJsonElement(JSONObject node) throws JSONException {
            UpdateOperation updateOperation = UpdateOperation.valueOf(node.getString("lastOperation"));
            return updateOperation.asDataSetOperation(nodeConverter, node);
        }
    }

    /**
     * Non-static so it can report to the enclosing synchronizer's onSynchronizationFinished and
     * onSynchronizationFailed.
     */
    private final class DataBaseUpdateStep implements SynchronizationStep {
        private final DataBase dataBase;
        private final DataSetUpdateReadStep<Long, TrackedLocation> trackedLocationsUpdateReadStep;
        private final DataSetUpdateReadStep<Long, TrackedHazard> trackedHazardsUpdateReadStep;
        private boolean cancelled;

        DataBaseUpdateStep(DataBase dataBase, DataSetUpdateReadStep<Long, TrackedLocation> trackedLocationsUpdateReadStep, DataSetUpdateReadStep<Long, TrackedHazard> trackedHazardsUpdateReadStep) {
            this.dataBase = dataBase;
            this.trackedLocationsUpdateReadStep = trackedLocationsUpdateReadStep;
            this.trackedHazardsUpdateReadStep = trackedHazardsUpdateReadStep;
        }

        /**
         * This is always the last link, so setting a successor is rejected.
         */
        @Override
        public void setNext(SynchronizationStep step) {
            //just to be sure if something is set after this
            throw new RuntimeException("Setting next for final synchronization step");
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
        }

        @Override
        public synchronized void run() {
            if (!cancelled) {
                List<DataSet.Operation<Long, TrackedLocation>> trackedLocationsUpdate = trackedLocationsUpdateReadStep.getUpdateOperations();
                List<DataSet.Operation<Long, TrackedHazard>> trackedHazardsUpdate = trackedHazardsUpdateReadStep.getUpdateOperations();
                // Skips opening a writer when both lists are empty, so listeners are not notified
                // for a round that changed nothing. The round is still reported as finished below.
                if (!trackedLocationsUpdate.isEmpty() || !trackedHazardsUpdate.isEmpty()) {
                    // Both data sets are changed in one write session and become visible to new
                    // readers together on commit.
                    DataBase.Writer writer = dataBase.write();
                    writer.get(DataBase.TRACKED_LOCATIONS).apply(trackedLocationsUpdate);
                    writer.get(DataBase.TRACKED_HAZARDS).apply(trackedHazardsUpdate);
                    writer.commitAndRelease();
                }
                //report data snapshot date
                onSynchronizationFinished(trackedLocationsUpdateReadStep.getDataSnapshotDate());
            }
        }

        @Override
        public synchronized void onError() {
            // A cancelled chain neither finishes nor fails, so stop leaves no new delayed message
            // behind.
            if (!cancelled) {
                DataSynchronizer.this.onSynchronizationFailed();
            }
        }
    }

    /**
     * Placeholder chain whose methods do nothing, so stop can call cancel before any round has
     * started.
     */
    private static final class NullSynchronizationSequence implements SynchronizationStep {
        @Override
        public void setNext(SynchronizationStep nextStep) {

        }

        @Override
        public void cancel() {

        }

        @Override
        public void run() {

        }

        @Override
        public void onError() {

        }
    }
}
