/*
 * Checked exception carrying a ConnectionError whose code getErrorCode exposes; the wrapping
 * constructor uses the error's name as its message.
 */
package com.renmetro.Dashboard.WifiModule;

public class WirelessOnboardingException extends Exception {
    private final ConnectionError error;

    public WirelessOnboardingException(ConnectionError error, Throwable e) {
        super(error.name(), e);
        this.error = error;
    }
    /**
     * Without a cause, no message is set, so getMessage returns null.
     */
    public WirelessOnboardingException(ConnectionError error) {
        this.error = error;
    }

    public String getErrorCode() {
        return error.codeForError();
    }
}
