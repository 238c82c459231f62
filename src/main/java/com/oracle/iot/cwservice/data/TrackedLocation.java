/*
 * Builds one location record from a JSON node: ids, an optional parent, the raw geofence JSON, an
 * optional altitude range, a spatial shape made from the geofence, hazard states keyed by hazard
 * id, and an update time. The nested Converter reads every field. When a "geofence" object is
 * present, it takes the altitude range from the geofence properties. It then passes a trimmed copy
 * holding only type and geometry to a GeoJSON reader to get the shape. Without a geofence, the
 * range and shape stay null. Hazards come from a required "hazards" object whose keys are numeric
 * ids.
 */
package com.oracle.iot.cwservice.data;

import com.oracle.iot.cwservice.utils.JsonUtils;
import com.oracle.iot.cwservice.utils.Range;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.io.ShapeReader;
import org.locationtech.spatial4j.shape.Shape;

public final class TrackedLocation {

    /**
     * Stored as parentId when the JSON has no "parentId"; hasParent compares against it, so a
     * parent id of -1 reads as no parent.
     */
    public static final long NULL_ID = -1;

    /**
     * Shared converter; it keeps one GeoJSON reader and reuses it for every node it parses.
     */
    public static final Converter CONVERTER = new Converter();

    private final long id;
    private final long projectId;
    private final long parentId;
    /**
     * Geofence JSON as received, properties included; null when the node had none, and then
     * altitudeRange and shape are null too.
     */
    private final JSONObject geofence;
    /**
     * Null when there is no geofence or its properties lack "altitude_range".
     */
    private final Range altitudeRange;
    private final Shape shape;
    /**
     * Hazard id to state; the converter supplies either an empty map or an unmodifiable one.
     */
    private final Map<Long, LocationInHazardState> hazards;
    private final long lastUpdated;

    public TrackedLocation(
        final long id,
        final long projectId,
        final long parentId,
        final JSONObject geofence,
        final Range altitudeRange,
        final Shape shape,
        final Map<Long, LocationInHazardState> hazards,
        final long lastUpdated)
    {

        this.id = id;
        this.projectId = projectId;
        this.parentId = parentId;
        this.geofence = geofence;
        this.altitudeRange = altitudeRange;
        this.shape = shape;
        this.hazards = hazards;
        this.lastUpdated = lastUpdated;

    }

    public long getId() {

        return id;

    }

    public long getProjectId() {

        return projectId;

    }

    public long getParentId() {

        return parentId;

    }

    public boolean hasParent() {

        return parentId != NULL_ID;

    }

    public JSONObject getGeofence() {

        return geofence;

    }

    public Range getAltitudeRange() {

        return altitudeRange;

    }

    public Shape getShape() {

        return shape;

    }

    public Map<Long, LocationInHazardState> getHazards() {

        return hazards;

    }

    public long getLastUpdated() {

        return lastUpdated;

    }

    @Override
    public String toString() {

        // MessageFormat treats '{' and '}' as quoted literal braces, while {0} to {7} are filled
        // from the arguments; numbers go through the locale number format, so an id of 12345 may
        // print as "12,345".
        return MessageFormat.format(
            "TrackedLocation '{' "
                + "id: {0}, "
                + "projectId: {1}, "
                + "parentId: {2}, "
                + "geofence: {3}, "
                + "altitudeRange: {4}, "
                + "shape: {5}, "
                + "hazards: {6}, "
                + "lastUpdated: {7} "
                + "'}'",
            id,
            projectId,
            parentId,
            geofence,
            altitudeRange,
            shape,
            hazards,
            lastUpdated);

    }

    /**
     * Turns a JSON node into a map key (the "id") and a TrackedLocation value.
     */
    static final class Converter implements JsonConverter<Long, TrackedLocation> {

        /**
         * GeoJSON reader from the geographic JTS context, so coordinates are read as longitude and
         * latitude on the globe.
         */
        private final ShapeReader shapeReader = JtsSpatialContext.GEO.getFormats().getGeoJsonReader();

        @Override
        public Long getKey(final JSONObject node)
            throws JSONException
        {

            // Same "id" that getValue stores; getLong throws JSONException when it is missing or
            // not numeric.
            return node.getLong("id");

        }

        @Override
        public TrackedLocation getValue(final JSONObject node)
            throws JSONException
        {

            // optJSONObject yields null when "geofence" is absent or is not an object, and both
            // cases are treated as no geofence.
            final JSONObject geofence = node.optJSONObject("geofence");

            final Range altitudeRange;
            final Shape shape;

            if (geofence != null) {

                altitudeRange = getAltitudeRange(geofence);

                try {

                    // The reader only sees type and geometry; properties and other members are
                    // left out of the parsed text, while the stored geofence keeps them.
                    shape = shapeReader.read(cleanupGeofence(geofence).toString());

                }
                catch (IOException | ParseException e) {

                    // Reader failures surface as JSONException, so callers handle one exception
                    // type; only the message text is carried over.
                    throw new JSONException("Failed to convert geofence to shape: " + e.getMessage());

                }

            }
            else {

                altitudeRange = null;
                shape = null;

            }

            // "parentId" is optional and falls back to NULL_ID, but "hazards" is required:
            // getJSONObject throws if it is missing.
            return new TrackedLocation(
                node.getLong("id"),
                node.getLong("projectId"),
                node.optLong("parentId", NULL_ID),
                geofence,
                altitudeRange,
                shape,
                parseHazards(node.getJSONObject("hazards")),
                JsonUtils.getInstant(node, "lastUpdated"));

        }

        /**
         * Keeps only "type" and a trimmed "geometry"; getString and getJSONObject throw when
         * either is absent.
         */
        private static JSONObject cleanupGeofence(final JSONObject geofence)
            throws JSONException
        {

            return new JSONObject()
                .put("type", geofence.getString("type"))
                .put("geometry", cleanupGeometry(geofence.getJSONObject("geometry")));

        }

        private static JSONObject cleanupGeometry(final JSONObject geometry)
            throws JSONException
        {

            // "coordinates" is copied as is, whatever its nesting; other geometry members are
            // dropped.
            return new JSONObject()
                .put("type", geometry.getString("type"))
                .put("coordinates", geometry.get("coordinates"));

        }

        private static Range getAltitudeRange(final JSONObject geofence)
            throws JSONException
        {

            final Range range;

            final JSONObject properties = geofence.optJSONObject("properties");

            if (properties != null) {

                // Example: properties {"altitude_range":[10.5, 20]} give Range(10.5, 20.0); extra
                // elements are ignored, fewer than two make getDouble throw, and the order of the
                // two bounds is not checked.
                final JSONArray altitudeRange = properties.optJSONArray("altitude_range");

                if (altitudeRange != null) {

                    range = new Range(altitudeRange.getDouble(0), altitudeRange.getDouble(1));

                }
                else {

                    range = null;

                }

            }
            else {

                range = null;

            }

            return range;

        }

        private static Map<Long, LocationInHazardState> parseHazards(final JSONObject hazards)
            throws JSONException
        {

            final Map<Long, LocationInHazardState> map;

            // One key per hazard id; the values must be strings.
            final Iterator<String> hazardIdsIterator = hazards.keys();

            // An empty object returns the shared empty map, with no HashMap allocated.
            if (hazardIdsIterator.hasNext()) {

                final Map<Long, LocationInHazardState> hazardsMap = new HashMap<>();

                do {

                    final String key = hazardIdsIterator.next();

                    // Example: {"42":"SOME_STATE"} maps 42L to
                    // LocationInHazardState.valueOf("SOME_STATE"); a non-numeric key makes
                    // Long.parseLong throw NumberFormatException rather than JSONException.
                    hazardsMap.put(Long.parseLong(key), LocationInHazardState.valueOf(hazards.getString(key)));

                } while (hazardIdsIterator.hasNext());

                // Wrapped so that callers of getHazards cannot change the map.
                map = Collections.unmodifiableMap(hazardsMap);

            }
            else {

                map = Collections.emptyMap();

            }

            return map;

        }

    }

}
