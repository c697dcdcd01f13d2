package org.onepf.oms.appstore.googleUtils;

/** Part of the OpenIAB replacement: a billing result code and its message. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message is kept as given, whereas OpenIAB's adds a description of the response code.
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
