package com.ixdato.Badr.Almeshari.siranabawiya;

/** What a Fetcher read: the last bytes of the file, or null when the fetch failed. */
final class FetchResult {

    final byte[] data;

    FetchResult(byte[] data) {
        this.data = data;
    }
}
