package com.oracle.iot.cwservice.cordova;

import org.json.JSONException;

/**
 * Wrapper class for {@link JSONException}.  Used to propagate exceptions from anonymous class
 * being used as a visitor.  The visitor cannot throw checked exceptions and it cannot store state
 * in its instance.  This wrapper remedies this situation by wrapping the {@link JSONException} and
 * allow it to be rethrown from the visitor.
 */
public final class JsonExceptionWrapper extends RuntimeException {

    /**
     * Constructor which takes a {@link JSONException}.
     *
     * @param exception underlying {@link JSONException}
     */
    public JsonExceptionWrapper(JSONException exception) {
        // Only a JSONException can be wrapped, which is why the cast in getCause() holds.
        super(exception);
    }

    /**
     * Returns the underlying {@link JSONException}.  Covariant override since we know that what is
     * wrapping is one of these specific exceptions.
     *
     * @return the underlying {@link JSONException}
     */
    @Override
    public JSONException getCause() {
        // The cast cannot fail, because the only constructor takes a JSONException.
        return (JSONException) super.getCause();
    }
}
