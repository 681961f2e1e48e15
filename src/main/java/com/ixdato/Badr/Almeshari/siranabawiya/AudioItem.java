package com.ixdato.Badr.Almeshari.siranabawiya;

/** One track of a playlist: the audio's URL with its title, description and type. */
public class AudioItem {

    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
