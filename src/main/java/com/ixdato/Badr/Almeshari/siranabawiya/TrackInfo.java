package com.ixdato.Badr.Almeshari.siranabawiya;

import java.nio.charset.StandardCharsets;

/** The artist, album and year of the ID3v1 tag that ends an audio file. */
final class TrackInfo {

    static final int TAG_LENGTH = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tag in the last 128 bytes: "TAG", then title (30), artist (30), album (30) and year (4)
     * in ISO-8859-1. Null when the bytes end in no tag.
     */
    static TrackInfo fromTag(byte[] data) {
        int start = data.length - TAG_LENGTH;
        if (start < 0 || data[start] != 'T' || data[start + 1] != 'A' || data[start + 2] != 'G') {
            return null;
        }
        return new TrackInfo(field(data, start + 33, 30), field(data, start + 63, 30), field(data, start + 93, 4));
    }

    /** A field ends at its first NUL; the spaces around it go. */
    private static String field(byte[] data, int offset, int length) {
        String text = new String(data, offset, length, StandardCharsets.ISO_8859_1);
        int nul = text.indexOf('\0');
        return (nul >= 0 ? text.substring(0, nul) : text).trim();
    }
}
