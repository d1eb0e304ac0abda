/*
 * Carries one ERROR_CODE next to the message, which callers test through getErrorCode; a rejected
 * access token arrives as NETFS_ERROR_AUTH_FAILED.
 */
package com.pelvorix.android.pop.netfs;

/**
 * A network file system failure that the caller has to act on, such as a rejected sign-in.
 */
public class NetFsException extends Exception {

    public enum ERROR_CODE {
        NETFS_ERROR_AUTH_FAILED
    }

    private final ERROR_CODE errorCode;

    public NetFsException(String message, ERROR_CODE errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ERROR_CODE getErrorCode() {
        return errorCode;
    }
}
