package com.pelvorix.android.pop.netfs;

/**
 * Handed to listFiles by the file manager to hear of refreshed listings.
 */
public interface INetRefreshCallback {
}
