/*
 * Success-or-error callback; AppState.logout calls onSuccess with null and onError with an empty
 * string or a failure message.
 */
package app.common;

import org.json.JSONObject;

public interface JsonCallback {
    void onSuccess(JSONObject object);
    void onError(String error);
}
