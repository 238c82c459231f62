/*
 * Turns the device's fused location into geofence states for tracked locations, hazards and
 * projects. New positions and database-change callbacks both go through triggerLocationsUpdate,
 * which under lock collapses them into at most one queued message for a background HandlerThread.
 * handleMessage reads one database snapshot and tests each location shape against two buffers
 * around the position. It then carries hits up the location parent chain, derives hazard and
 * project hits from them, advances the previous AreaStateMaps and hands the result to
 * MasterDevice. start must run before stop, and the three state maps are only replaced on the
 * background thread.
 */
package com.oracle.iot.cwservice.master;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.data.DataSet;
import com.oracle.iot.cwservice.data.LocationInHazardState;
import com.oracle.iot.cwservice.data.TrackedHazard;
import com.oracle.iot.cwservice.data.TrackedLocation;
import com.oracle.iot.cwservice.service.OutputService;
import com.oracle.iot.cwservice.utils.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.distance.DistanceUtils;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

public final class LocationTracker
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, DataBase.Listener, Handler.Callback {
    /**
     * Hysteresis pairs: the first value is the buffer in meters used when the area was inside last
     * time, the second when it was outside. An edge 13 m away stays in approaching distance if it
     * was inside (13 ≤ 14) but is not entered from outside (13 > 12). Crossing needs real contact
     * (0 m) to enter and more than 2 m of separation to leave.
     */
    private static final Distance CROSSING_DISTANCE = new Distance(2.0, 0.0);
    private static final Distance APPROACHING_DISTANCE = new Distance(14.0, 12.0);

    /**
     * Shared read-only default for areas with no hit record; it must never be merged into, since
     * every such area reads the same instance.
     */
    private static final HitRecord NULL_HIT_RECORD = new HitRecord(false, false);

    private final Context applicationContext;

    private final OutputService outputService;

    private final MasterDevice masterDevice;

    private final DataBase dataBase;

    /**
     * Guards lastReceivedPosition and lastUnprocessedPosition, which the callbacks write and the
     * background thread reads.
     */
    private final Object lock;

    /**
     * Previous per-location states keyed by tracked location id; replaced as a whole each pass and
     * read back by the hit testers to choose which buffer of each pair applies.
     */
    private AreaStateMap lastLocationStates;

    /**
     * Hazard and project states keyed by hazard id and project id, each advanced from its previous
     * value on every pass.
     */
    private AreaStateMap lastHazardStates;

    private AreaStateMap lastProjectStates;

    private GoogleApiClient googleApiClient;

    /**
     * Latest non-null position, kept so a database change can rerun the evaluation without waiting
     * for a new position.
     */
    private Location lastReceivedPosition;

    private Looper bgLooper;

    private Handler bgHandler;

    /**
     * Position waiting for the background thread; non-null means a message is already queued, so
     * newer positions just overwrite it.
     */
    private Location lastUnprocessedPosition;

    public LocationTracker(final Context applicationContext,
                           final OutputService outputService,
                           final MasterDevice masterDevice, final DataBase dataBase) {

        this.applicationContext = applicationContext;

        this.outputService = outputService;

        this.masterDevice = masterDevice;

        this.dataBase = dataBase;

        this.lock = new Object();

        this.lastLocationStates = new AreaStateMap();
        this.lastHazardStates = new AreaStateMap();
        this.lastProjectStates = new AreaStateMap();
    }

    /**
     * The background handler exists before the database listener and the API client are
     * registered, so any callback that reaches triggerLocationsUpdate finds bgHandler set.
     */
    public void start() {
        final HandlerThread bgThread = new HandlerThread("Location Tracker");

        bgThread.start();

        bgLooper = bgThread.getLooper();

        bgHandler = new Handler(bgLooper, this);

        dataBase.registerListener(this);

        googleApiClient = new GoogleApiClient.Builder(applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        outputService.logInfo("Connecting to Google API services");

        googleApiClient.connect();
    }

    /**
     * quitSafely lets messages that are already due run before the looper ends. Calling stop
     * without start throws NullPointerException, because the fields are still null.
     */
    public void stop() {
        googleApiClient.disconnect();

        dataBase.unregisterListener(this);

        bgLooper.quitSafely();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        outputService.logInfo("Connected to Google API services");

        // Either fine or coarse permission is enough; with neither, no updates are requested and
        // the tracker stays idle.
        if (ActivityCompat.checkSelfPermission(applicationContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(applicationContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            outputService.logError("Missing permission to access location");
        } else {
            // getLastLocation can return null when nothing is cached; onLocationChanged drops
            // null, so the first pass then waits for a real update.
            final Location lastPosition = LocationServices.FusedLocationApi
                    .getLastLocation(googleApiClient);

            onLocationChanged(lastPosition);

            // High accuracy, a 10 s target interval, and at most one update per second.
            final LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10 * 1000)
                    .setFastestInterval(1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, this);

            outputService.logInfo("Registered for location updates");
        }
    }

    @Override
    public void onConnectionSuspended(final int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
        final String message = connectionResult.getErrorMessage();

        outputService.logError(message);
    }

    @Override
    public void onLocationChanged(final Location position) {
        // Null positions are ignored, so lastReceivedPosition only ever holds a real position.
        if (position != null) {
            synchronized (lock) {
                lastReceivedPosition = position;

                triggerLocationsUpdate(position);
            }
        }
    }

    @Override
    public void onDataBaseChanged() {
        // Re-evaluates the last known position against the changed data; before the first position
        // nothing is queued.
        synchronized (lock) {
            if (lastReceivedPosition != null) {
                triggerLocationsUpdate(lastReceivedPosition);
            }
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
        // Taking and clearing the pending position under lock re-arms triggerLocationsUpdate, so a
        // position that arrives during this pass queues a fresh message instead of being lost.
        final Location position;
        synchronized (lock) {
            position = lastUnprocessedPosition;
            lastUnprocessedPosition = null;
        }

        // Read once so every step of the pass sees the same data.
        final DataBase.Reader databaseSnapshot = dataBase.read();

        final DataSet<Long, TrackedLocation> trackedLocations = databaseSnapshot
                .get(DataBase.TRACKED_LOCATIONS);

        final DataSet<Long, TrackedHazard> trackedHazards = databaseSnapshot
                .get(DataBase.TRACKED_HAZARDS);

        // Order matters: location hits use the previous location states for hysteresis, and hazard
        // and project hits are built from the completed location hits, so the state maps are
        // replaced only after all hits are known.
        final List<HitLocationRecord> seedHitLocations = collectSeedHitLocations(trackedLocations,
                lastLocationStates, position);

        final Map<Long, HitLocationRecord> allHitLocations = completeHitLocations(trackedLocations,
                seedHitLocations);

        final Map<Long, HitRecord> hitHazards = collectHitHazards(allHitLocations);

        final Map<Long, HitProjectRecord> hitProjects = collectHitProjects(trackedLocations,
                allHitLocations);

        // Each new map holds exactly the given ids, so locations and hazards no longer in the
        // snapshot drop out of the states.
        lastLocationStates = updateAreaStates(lastLocationStates, trackedLocations.keySet(),
                allHitLocations);
        lastHazardStates = updateAreaStates(lastHazardStates, trackedHazards.keySet(), hitHazards);
        lastProjectStates = updateAreaStates(lastProjectStates, hitProjects.keySet(),
                hitProjects);

        // MasterDevice receives the same snapshot that the states were computed from.
        masterDevice.setDeviceLocation(databaseSnapshot, position, lastLocationStates,
                lastHazardStates, lastProjectStates);

        return true;
    }

    /**
     * Caller must hold lock. Only the first position after a pass sends a message; later ones
     * replace the pending position. Example: positions A, B and C arriving before the thread runs
     * send one message, and that pass sees only C.
     */
    private void triggerLocationsUpdate(final Location position) {
        if (lastUnprocessedPosition == null) {
            bgHandler.sendEmptyMessage(0);
        }

        lastUnprocessedPosition = position;
    }

    /**
     * Tests every tracked location that has a shape against the position and returns those within
     * approaching distance as leaf records. Crossing is tested only once approaching holds, so a
     * record never has crossing without approaching; the crossing buffers (2 m / 0 m) lie inside
     * the approaching ones (14 m / 12 m) in every combination.
     */
    private static List<HitLocationRecord> collectSeedHitLocations(
            final DataSet<Long, TrackedLocation> trackedLocations,
            final AreaStateMap lastLocationStates, final Location position) {

        final HitTester crossingHitTester = new HitTester(position, CROSSING_DISTANCE);

        final HitTester approachingHitTester = new HitTester(position, APPROACHING_DISTANCE);

        final List<HitLocationRecord> seedHitLocations = new ArrayList<>();

        for (final Map.Entry<Long, TrackedLocation> trackedLocationEntry :
                trackedLocations.entrySet()) {

            final TrackedLocation locationValue = trackedLocationEntry.getValue();

            final Shape locationShape = locationValue.getShape();

            // A location without a shape is never a seed, though completeHitLocations can still
            // add it as the parent of a hit location.
            if (locationShape == null) {
                continue;
            }

            final Range locationAltitudeRange = locationValue.getAltitudeRange();

            final Long locationId = trackedLocationEntry.getKey();

            // The previous state's isInside picks the inside-to-outside or outside-to-inside
            // buffer; ids not yet seen fall back to AreaState.UNDEFINED.
            final AreaState lastLocationState = getOrDefault(lastLocationStates, locationId,
                    AreaState.UNDEFINED);

            final GeofenceState lastApproachingState = lastLocationState.getApproachingState();
            final GeofenceState lastCrossingState = lastLocationState.getCrossingState();

            final boolean inApproachingDistance;
            final boolean inCrossingDistance;

            inApproachingDistance = approachingHitTester.test(lastApproachingState.isInside(),
                    locationAltitudeRange, locationShape);

            if (inApproachingDistance) {
                inCrossingDistance = crossingHitTester.test(lastCrossingState.isInside(),
                        locationAltitudeRange, locationShape);
            } else {
                inCrossingDistance = false;
            }

            if (inCrossingDistance || inApproachingDistance) {
                final HitLocationRecord hitRecord = new HitLocationRecord(inCrossingDistance,
                        inApproachingDistance);

                hitRecord.location = locationValue;
                // Leaf for now; completeHitLocations clears the flag once another hit record names
                // this one as its parent.
                hitRecord.isLeaf = true;

                seedHitLocations.add(hitRecord);
            }
        }

        return seedHitLocations;
    }

    /**
     * A project's flags are the OR over all of its hit locations, so a project is in crossing
     * distance if any of its locations is.
     */
    private static Map<Long, HitProjectRecord> collectHitProjects(
            final DataSet<Long, TrackedLocation> trackedLocations,
            final Map<Long, HitLocationRecord> allHitLocations) {

        final Map<Long, HitProjectRecord> hitProjects = new HashMap<>();

        for (final Map.Entry<Long, TrackedLocation> trackedLocationEntry :
                trackedLocations.entrySet()) {

            final Long locationId = trackedLocationEntry.getKey();

            final TrackedLocation location = trackedLocationEntry.getValue();

            final Long projectId = location.getProjectId();

            final HitLocationRecord hitLocationRecord = allHitLocations.get(locationId);

            final HitProjectRecord projectHitRecord = hitProjects.get(projectId);

            if (projectHitRecord != null) {
                if (hitLocationRecord != null) {
                    projectHitRecord.merge(hitLocationRecord.inCrossingDistance,
                            hitLocationRecord.inApproachingDistance);
                }
            } else {
                // Every project of a tracked location gets an entry, even with no hit, so
                // updateAreaStates keeps a state for it. Projects with no tracked location drop
                // out of lastProjectStates.
                hitProjects.put(projectId, (hitLocationRecord != null) ?
                        new HitProjectRecord(hitLocationRecord) : new HitProjectRecord());
            }
        }

        return hitProjects;
    }

    /**
     * Adds the ancestors of every seed and links each record to its parent. Walking up from a
     * seed, each missing ancestor gets a new record that copies the seed's flags. The walk stops
     * at a root, at a parent id absent from the snapshot, or at an ancestor already recorded,
     * whose chain propagateLocationHit then updates. Records created here are never leaves.
     */
    private static Map<Long, HitLocationRecord> completeHitLocations(
            final DataSet<Long, TrackedLocation> trackedLocations,
            final List<HitLocationRecord> seedHitLocations) {

        final Map<Long, HitLocationRecord> allHitLocations = new HashMap<>();

        for (final HitLocationRecord seedHitRecord : seedHitLocations) {
            // All seeds go in first, so a seed that is an ancestor of another seed is found as
            // existing rather than duplicated.
            allHitLocations.put(seedHitRecord.location.getId(), seedHitRecord);
        }

        for (HitLocationRecord hitRecord : seedHitLocations) {
            // Read once at the start of the walk, including anything earlier children already
            // merged into this seed.
            final boolean seedInCrossingDistance = hitRecord.inCrossingDistance;
            final boolean seedInApproachingDistance = hitRecord.inApproachingDistance;

            while (hitRecord.location.hasParent()) {
                final Long parentId = hitRecord.location.getParentId();
                final HitLocationRecord existingHitRecord = allHitLocations.get(parentId);

                if (existingHitRecord != null) {
                    // The link stops here; the chain above existingHitRecord was built when it was
                    // first reached, or will be built when it is walked as a seed.
                    hitRecord.parent = existingHitRecord;
                    existingHitRecord.isLeaf = false;

                    propagateLocationHit(existingHitRecord, seedInCrossingDistance,
                            seedInApproachingDistance);

                    break;
                }

                final TrackedLocation parentLocation = trackedLocations.get(parentId);

                // A parent id with no tracked location ends the chain, and the record keeps a null
                // parent.
                if (parentLocation == null) {
                    break;
                }

                final HitLocationRecord parentHitRecord = new HitLocationRecord(
                        seedInCrossingDistance, seedInApproachingDistance);

                parentHitRecord.location = parentLocation;

                allHitLocations.put(parentId, parentHitRecord);

                hitRecord.parent = parentHitRecord;
                hitRecord = parentHitRecord;
            }
        }

        return allHitLocations;
    }

    /**
     * ORs the child's flags into the record and climbs to its parent, repeating while the record
     * lacks a flag the child has. The condition reads as (child crossing and not record crossing)
     * or (child approaching and not record approaching). Example: a child at (true, true) reaching
     * a parent at (false, true) sets the parent's crossing flag and moves up; a grandparent
     * already at (true, true) ends the loop.
     */
    private static void propagateLocationHit(HitLocationRecord hitRecord,
                                             final boolean childInCrossingDistance,
                                             final boolean childInApproachingDistance) {

        while (!(!childInCrossingDistance | hitRecord.inCrossingDistance) ||
                !(!childInApproachingDistance | hitRecord.inApproachingDistance)) {

            hitRecord.merge(childInCrossingDistance, childInApproachingDistance);

            hitRecord = hitRecord.parent;

            if (hitRecord == null) {
                break;
            }
        }
    }

    /**
     * Computes hazard hits for each leaf's path to the root and ORs them across leaves. Only leaf
     * records start a path, and each walk covers the leaf and all its ancestors.
     */
    private static Map<Long, HitRecord> collectHitHazards(
            final Map<Long, HitLocationRecord> locationRecords) {

        final Map<Long, HitRecord> hitRecords = new HashMap<>();
        final Map<Long, HitHazardRecord> pathHazards = new HashMap<>();

        for (final HitLocationRecord hitLocation : locationRecords.values()) {
            if (hitLocation.isLeaf) {
                // The map is reused for every leaf, so it must be emptied before each one, or
                // hazards from one path would leak into the next.
                pathHazards.clear();

                collectPathHazardStates(pathHazards, hitLocation);

                for (final Map.Entry<Long, HitHazardRecord> entry : pathHazards.entrySet()) {
                    final Long hazardId = entry.getKey();

                    final HitHazardRecord pathHazardHitRecord = entry.getValue();

                    // A safe flag vetoes only its own distance, and crossing always implies
                    // approaching. Example: path flags (true, true) with crossingSafe true and
                    // approachingSafe false give (false, true). With both safe flags set the
                    // result is (false, false), but the hazard still gets a record that other
                    // leaves can merge into.
                    final boolean pathHazardInCrossingDistance = (!pathHazardHitRecord.crossingSafe)
                            & pathHazardHitRecord.inCrossingDistance;

                    final boolean pathHazardInApproachingDistance;

                    if (pathHazardInCrossingDistance || (!pathHazardHitRecord.approachingSafe
                            & pathHazardHitRecord.inApproachingDistance)) {
                        pathHazardInApproachingDistance = true;
                    } else {
                        pathHazardInApproachingDistance = false;
                    }

                    final HitRecord existingHitRecord = hitRecords.get(hazardId);

                    if (existingHitRecord != null) {
                        existingHitRecord.merge(pathHazardInCrossingDistance,
                                pathHazardInApproachingDistance);
                    } else {
                        hitRecords.put(hazardId, new HitRecord(pathHazardInCrossingDistance,
                                pathHazardInApproachingDistance));
                    }
                }
            }
        }

        return hitRecords;
    }

    /**
     * Walks from the leaf to the root, folding each location's hazard list into one record per
     * hazard. A safe flag ends up true exactly when the lowest location on the path that lists the
     * hazard while within that distance is marked SAFE for it.
     */
    private static void collectPathHazardStates(final Map<Long, HitHazardRecord> pathHazards,
                                                HitLocationRecord hitLocation) {

        do {
            for (final Map.Entry<Long, LocationInHazardState> entry :
                    hitLocation.location.getHazards().entrySet()) {

                final Long hazardId = entry.getKey();

                final LocationInHazardState locationInHazardState = entry.getValue();

                final boolean locationInCrossingDistance = hitLocation.inCrossingDistance;

                final boolean locationInApproachingDistance = hitLocation.inApproachingDistance;

                final HitHazardRecord existingHazardRecord = pathHazards.get(hazardId);

                if (existingHazardRecord != null) {
                    // The SAFE check must run before merge: it asks whether a lower location on
                    // the path already brought the hazard within this distance, and only if none
                    // did can this SAFE location mark it safe. Example: a leaf listing the hazard
                    // as not SAFE at (false, true), then a SAFE parent at (true, true), leaves
                    // crossingSafe true and approachingSafe false.
                    if (locationInHazardState == LocationInHazardState.SAFE) {
                        existingHazardRecord.crossingSafe |= (
                                !existingHazardRecord.inCrossingDistance &
                                        locationInCrossingDistance);

                        existingHazardRecord.approachingSafe |= (
                                !existingHazardRecord.inApproachingDistance &
                                        locationInApproachingDistance);
                    }

                    existingHazardRecord.merge(locationInCrossingDistance,
                            locationInApproachingDistance);

                    continue;
                }

                final HitHazardRecord newHazardRecord = new HitHazardRecord(
                        locationInCrossingDistance,
                        locationInApproachingDistance);

                // First time the hazard is seen on this path: a SAFE location is safe at exactly
                // the distances it is within.
                if (locationInHazardState == LocationInHazardState.SAFE) {
                    newHazardRecord.crossingSafe = locationInCrossingDistance;
                    newHazardRecord.approachingSafe = locationInApproachingDistance;
                }

                pathHazards.put(hazardId, newHazardRecord);
            }

            hitLocation = hitLocation.parent;
        } while (hitLocation != null);
    }

    /**
     * Builds a fresh map over areaIds only, advancing each id's crossing and approaching states
     * from the previous ones through nextStateInOut. Ids with no hit record are fed false for
     * both.
     */
    private static AreaStateMap updateAreaStates(final AreaStateMap lastAreaStates,
                                                 final Set<Long> areaIds,
                                                 final Map<Long, ? extends HitRecord> hitRecords) {

        final AreaStateMap newAreaStates = new AreaStateMap();

        for (final Long areaId : areaIds) {
            final AreaState lastAreaState = getOrDefault(lastAreaStates, areaId, AreaState
                    .UNDEFINED);

            final HitRecord hitRecord = getOrDefault(hitRecords, areaId, NULL_HIT_RECORD);

            newAreaStates.put(areaId, new AreaState(
                    lastAreaState.getCrossingState().nextStateInOut(hitRecord.inCrossingDistance),
                    lastAreaState.getApproachingState()
                            .nextStateInOut(hitRecord.inApproachingDistance)));
        }

        return newAreaStates;
    }

    /**
     * A key mapped to null is treated the same as a missing key.
     */
    private static <K, V> V getOrDefault(final Map<K, ? extends V> map, final K key,
                                         final V defaultValue) {

        V mapValue = map.get(key);

        if (mapValue == null) {
            mapValue = defaultValue;
        }

        return mapValue;
    }

    /**
     * Precomputes, for one position and one Distance, a circular buffer and an altitude band for
     * each direction of the hysteresis.
     */
    private static final class HitTester {
        private final Shape inToOutPerimeter;
        private final Shape outToInPerimeter;

        private final Range inToOutAltitudeRange;
        private final Range outToInAltitudeRange;

        HitTester(final Location position, final Distance hitDistance) {
            // Android's Location.getAltitude returns 0.0 when the position has no altitude, so
            // such positions are tested as if at altitude 0.
            final double altitude = position.getAltitude();

            final double inToOutMeters = hitDistance.getInToOutMeters();
            final double outToInMeters = hitDistance.getOutToInMeters();

            // Example: at altitude 100 with APPROACHING_DISTANCE the bands are 86 to 114 when
            // inside and 88 to 112 when outside; crossing from outside uses the single value 100.
            inToOutAltitudeRange = new Range(altitude - inToOutMeters, altitude + inToOutMeters);
            outToInAltitudeRange = new Range(altitude - outToInMeters, altitude + outToInMeters);

            final SpatialContext ctx = JtsSpatialContext.GEO;

            // spatial4j takes x as longitude and y as latitude, and getBuffered takes its radius
            // in degrees, hence the degree fields of Distance.
            final Point positionPt = ctx.getShapeFactory()
                    .pointXY(position.getLongitude(), position.getLatitude());

            inToOutPerimeter = positionPt.getBuffered(hitDistance.getInToOutDegrees(), ctx);
            outToInPerimeter = positionPt.getBuffered(hitDistance.getOutToInDegrees(), ctx);
        }

        boolean test(final boolean wasInside, final Range locationAltitudeRange,
                     final Shape locationShape) {
            return wasInside ? test(inToOutAltitudeRange, inToOutPerimeter, locationAltitudeRange,
                    locationShape) : test(outToInAltitudeRange, outToInPerimeter,
                    locationAltitudeRange, locationShape);
        }

        /**
         * A location with no altitude range is matched on shape alone. Otherwise both the altitude
         * band and the buffer must touch it, and any relation other than DISJOINT, containment
         * included, counts as a hit.
         */
        private static boolean test(final Range hitAltitudeRange, final Shape hitPerimeter,
                                    final Range locationAltitudeRange,
                                    final Shape locationShape) {
            return (locationAltitudeRange == null || hitAltitudeRange.overlaps(
                    locationAltitudeRange)) &&
                    (hitPerimeter.relate(locationShape) != SpatialRelation.DISJOINT);
        }
    }

    /**
     * Holds the two buffer radii in meters for the altitude bands and in degrees of arc for the
     * spatial4j buffers.
     */
    private static final class Distance {
        private final double inToOutMeters;

        private final double outToInMeters;

        private final double inToOutDegrees;

        private final double outToInDegrees;

        Distance(final double inToOutMeters, final double outToInMeters) {
            this.inToOutMeters = inToOutMeters;
            this.outToInMeters = outToInMeters;

            // dist2Degrees takes kilometers, hence the division by 1000. On the mean Earth radius,
            // 2 m gives about 0.000018 degrees and 14 m about 0.000126 degrees.
            this.inToOutDegrees = DistanceUtils.dist2Degrees(this.inToOutMeters / 1000.0,
                    DistanceUtils.EARTH_MEAN_RADIUS_KM);
            this.outToInDegrees = DistanceUtils.dist2Degrees(this.outToInMeters / 1000.0,
                    DistanceUtils.EARTH_MEAN_RADIUS_KM);
        }

        double getInToOutDegrees() {
            return inToOutDegrees;
        }

        double getOutToInDegrees() {
            return outToInDegrees;
        }

        double getInToOutMeters() {
            return inToOutMeters;
        }

        double getOutToInMeters() {
            return outToInMeters;
        }
    }

    /**
     * Two flags for one area; merge only ever sets them, so a record is the OR of everything
     * merged into it.
     */
    private static class HitRecord {
        boolean inCrossingDistance;

        boolean inApproachingDistance;

        HitRecord(final boolean inCrossingDistance, final boolean inApproachingDistance) {
            this.inCrossingDistance = inCrossingDistance;
            this.inApproachingDistance = inApproachingDistance;
        }

        void merge(final boolean inCrossingDistance, final boolean inApproachingDistance) {
            this.inCrossingDistance |= inCrossingDistance;
            this.inApproachingDistance |= inApproachingDistance;
        }
    }

    /**
     * A node in the hit tree. parent points toward the root, and isLeaf is true only for seeds
     * that no other record names as its parent.
     */
    private static final class HitLocationRecord extends HitRecord {
        HitLocationRecord parent;

        TrackedLocation location;

        boolean isLeaf;

        HitLocationRecord(final boolean inCrossingDistance, final boolean inApproachingDistance) {
            super(inCrossingDistance, inApproachingDistance);
        }
    }

    private static final class HitProjectRecord extends HitRecord {
        /**
         * Gives a project whose locations in this pass have no hit record an all-false record.
         */
        HitProjectRecord() {
            super(false, false);
        }

        HitProjectRecord(final HitRecord hitRecord) {
            super(hitRecord.inCrossingDistance, hitRecord.inApproachingDistance);
        }
    }

    /**
     * crossingSafe and approachingSafe record that, on the current path, the hazard's distance was
     * first reached through a SAFE location; collectHitHazards uses them to veto the matching hit.
     */
    private static final class HitHazardRecord extends HitRecord {
        boolean crossingSafe;

        boolean approachingSafe;

        HitHazardRecord(final boolean inCrossingDistance, final boolean inApproachingDistance) {
            super(inCrossingDistance, inApproachingDistance);
        }
    }
}
