/*
 * Two-step listener: onStart signals that work has begun, and onResult delivers an untyped result
 * the receiver must cast.
 */
package app.common;

public interface ResultListener {
    void onStart();
    void onResult(Object data);
};
