// Stand-in for Google UMP's FormError (no form server here): never produced by the stand-ins.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
