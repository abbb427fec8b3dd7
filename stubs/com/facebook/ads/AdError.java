// Stand-in for the unavailable Facebook Audience Network SDK: no ad is served, every load reports "no fill".
package com.facebook.ads;

public class AdError {
    static final AdError NO_FILL = new AdError(1001, "No fill");

    /**
     * The code is stored but no getter reads it, unlike the SDK's AdError, which offers
     * getErrorCode.
     */
    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
