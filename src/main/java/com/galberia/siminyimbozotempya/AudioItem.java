/*
 * Plain holder of one track's fields, read by the player's track rows, its track-info dialog and
 * its cache lookups.
 */
package com.galberia.siminyimbozotempya;

/**
 * One track of a Playlist.
 */
public class AudioItem {

    /**
     * file is both the key of the track's cache item and the address whose tags HttpTask reads.
     */
    public String id, title, description, file, type;

    public AudioItem(String id, String title, String description, String file, String type) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }
}
