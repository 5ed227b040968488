package com.crashlytics.android.answers;

/** Stand-in for an Answers login event (event-analytics kit, not served). */
public class LoginEvent {
    public String method;
    public boolean success;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
