/*
 * Immutable hazard record kept in the TRACKED_HAZARDS data set, keyed by its id. Its nested
 * Converter, reachable only through the CONVERTER instance, builds a record from one JSON item
 * that the server returns, and the synchronizer uses it for the hazards resource.
 */
package com.oracle.iot.cwservice.data;

import com.oracle.iot.cwservice.utils.JsonUtils;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackedHazard {
    /**
     * Single shared instance, since the converter's constructor is private.
     */
    public static final Converter CONVERTER = new Converter();

    private final long id;
    private final HazardSeverity severity;
    private final String subject;
    private final String action;
    private final String message;
    private final long lastUpdated;

    public TrackedHazard(long id, HazardSeverity severity, String subject, String action, String message, long lastUpdated) {
        this.id = id;
        this.severity = severity;
        this.subject = subject;
        this.action = action;
        this.message = message;
        this.lastUpdated = lastUpdated;
    }

    public long getId() {
        return id;
    }

    public HazardSeverity getSeverity() {
        return severity;
    }

    public String getSubject() {
        return subject;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String toString() {
        return MessageFormat.format("TrackedHazard '{' id: {0}, severity: {1}, subject: {2}, action: {3}, message: {4}, lastUpdated: {5} '}'", id, severity, subject, action, message, lastUpdated);
    }

    static final class Converter implements JsonConverter<Long, TrackedHazard> {
        private Converter() {
        }

        @Override
        public Long getKey(JSONObject node) throws JSONException {
            // getKey and getValue both read the same id field, so the data set key always equals
            // the record's getId().
            return node.getLong("id");
        }

        @Override
        public TrackedHazard getValue(JSONObject node) throws JSONException {
            // The severity text must be an exact constant name such as CRITICAL; any other text
            // makes valueOf throw IllegalArgumentException, which is not a JSONException. subject
            // and action are read with getString and so must be present, while message and
            // lastUpdated go through JsonUtils helpers.
            return new TrackedHazard(
                node.getLong("id"),
                HazardSeverity.valueOf(node.getString("severity")),
                node.getString("subject"),
                node.getString("action"),
                JsonUtils.getOptString(node, "message"),
                JsonUtils.getInstant(node, "lastUpdated"));
        }
    }
}
