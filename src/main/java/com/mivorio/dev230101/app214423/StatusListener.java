/*
 * Told the new cache status of a uri when it changes.
 */
package com.mivorio.dev230101.app214423;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
