/*
 * Reads typed values out of org.json objects and converts between epoch-millisecond instants and
 * ISO-8601 UTC strings. Parsing checks the text against a regex first. It then rewrites the
 * fractional seconds to exactly three digits, so that one shared static formatter with a fixed
 * pattern can read any fraction length from none up to nine digits. The static block sets that
 * formatter to UTC, so both directions ignore the device's local zone.
 */
package com.oracle.iot.cwservice.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private static final Pattern ISO_8601_DATETIME_PATTERN = Pattern
            .compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)((.\\d{0,9}?)?)Z$");

    private static final SimpleDateFormat ISO_8601_DATETIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        ISO_8601_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private JsonUtils() {
        // No instantiation.
    }

    /**
     * Duplicate numbers in the array collapse into one element. A missing key or a non-numeric
     * element throws JSONException.
     */
    public static Set<Long> getLongSet(JSONObject jsonObject, String name) throws JSONException {

        JSONArray array = jsonObject.getJSONArray(name);
        int count = array.length();

        Set<Long> result = new HashSet<>(count);

        for (int i = 0; i < count; ++i) {
            result.add(array.getLong(i));
        }

        return result;
    }

    /**
     * The ParseException is wrapped so that callers only have to handle JSONException.
     */
    public static long getInstant(JSONObject jsonObject, String name) throws JSONException {
        try {
            return stringToInstant(jsonObject.getString(name));
        } catch (ParseException e) {
            throw new JSONException("Can't parse " + name + " as ISO-8601 date");
        }
    }

    /**
     * org.json's isNull is true both for an absent key and for an explicit JSON null, so both give
     * null here instead of throwing.
     */
    public static String getOptString(JSONObject jsonObject, String name) throws JSONException {

        String result = null;

        if (!jsonObject.isNull(name)) {
            result = jsonObject.getString(name);
        }

        return result;
    }

    /**
     * The output always has three fraction digits and a literal Z.
     */
    public static String instantToString(long instant) {
        return ISO_8601_DATETIME_FORMAT.format(new Date(instant));
    }

    public static long stringToInstant(String formattedInstant) throws ParseException {
        return ISO_8601_DATETIME_FORMAT.parse(normalizeInstant(formattedInstant)).getTime();
    }

    private static String normalizeInstant(String formattedInstant) throws ParseException {

        Matcher matcher = ISO_8601_DATETIME_PATTERN.matcher(formattedInstant);
        if (!matcher.matches()) {
            throw new ParseException("Can't parse \"" + formattedInstant + "\" as ISO-8601 date",
                    0);
        }

        String dotFractionSeconds = matcher.group(3);

        StringBuilder fractionSeconds = new StringBuilder(3);

        if (dotFractionSeconds != null) {

            // Copies at most three digits after the leading separator, truncating rather than
            // rounding; ".123456" becomes "123".
            fractionSeconds.append(dotFractionSeconds, 1,
                    Math.min(dotFractionSeconds.length(), 4));

            // Pad the fraction to exactly three digits (milliseconds).
            switch (fractionSeconds.length()) {
            // The cases fall through on purpose, so each missing digit adds one zero: "5" becomes
            // "500" and an empty fraction becomes "000".
            case 0:
                fractionSeconds.append('0');
            case 1:
                fractionSeconds.append('0');
            case 2:
                fractionSeconds.append('0');
            }
        } else {
            // Group 3 is null when the input has no fraction at all.
            fractionSeconds.append("000");
        }

        return matcher.group(1) + "." + fractionSeconds + "Z";
    }

}
