package com.billing.util;

/** Part of the billing stand-in (see IabHelper): the outcome of a billing call. */
public class IabResult {

    /**
     * Only a success flag; the real IabResult also carries a response code and a message.
     */
    private final boolean success;

    IabResult( boolean success ) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
