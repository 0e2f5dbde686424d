/*
 * Callback told when the cache status of the item at a URI changes.
 */
package com.elnobex.Leo.magalhaes;

interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
