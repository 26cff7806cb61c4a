/*
 * Plain holder for one cache entry, filled in by package code through its package-private fields
 * and read elsewhere through the getters.
 */
package com.valmetec.kirtan;

/**
 * One audio cache entry: the url, the path of its file, its status and download progress, and
 * whether the file is available.
 */
public class CacheItem {

    final String url;
    /**
     * Starts empty rather than null, so callers of getPath need no null check.
     */
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    /**
     * Starts at 0; only package code changes it.
     */
    int progress;
    boolean available;

    CacheItem(final String url) {
        this.url = url;
    }

    /** Returns a new untracked item with an empty url and path and the NONE status. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isAvailable() {
        return available;
    }
}
