/*
 * Declares a url-keyed store of download entries, each holding a cached file path, a status, a
 * progress percentage and an available flag. Each setter writes one field of an entry, and the
 * listener hears only status changes, so a progress or path update on its own reaches no listener.
 * createPath builds on getFileName, so a url's cache path depends only on the cache folder and the
 * url.
 */
package com.valmetec.kirtan;

/**
 * Audio cache keyed by url. Each url has one entry with its file path, status, progress and
 * whether the file is available.
 */
public interface AudioCache {

    /** Returns the entry for the url, or an empty item when the url is not tracked. */
    CacheItem getItem(String url);

    /** Returns the folder that holds the cached files. */
    String getCachePath();

    /** Sets the listener told about every status change, or removes it with null. */
    void setListener(AudioCacheListener listener);

    void setProgress(String url, int percentage);

    /**
     * Sets the percentage and the status in one call, for an update that moves both.
     */
    void setProgressStatus(String url, int percentage, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setPath(String url, String path);

    void setAvailable(String url, boolean available);

    /** Returns true when the url has an entry. */
    boolean isTracked(String url);

    /** Returns true when the url's entry is marked available. */
    boolean hasFile(String url);

    CacheStatus getStatus(String url);

    String getPath(String url);

    /** Returns the cache file name made from the url. */
    String getFileName(String url);

    /** Returns the cache folder path joined with getFileName(url). */
    String createPath(String url);
}
