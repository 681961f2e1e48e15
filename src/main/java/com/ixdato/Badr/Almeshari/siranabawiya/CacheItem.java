package com.ixdato.Badr.Almeshari.siranabawiya;

/** One audio URL in the cache: its file, label, whether it is downloaded, its status and progress. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The file's name inside the cache directory; empty while none is chosen. */
    public String filename = "";
    public String label = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /** An item that stands for none. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
