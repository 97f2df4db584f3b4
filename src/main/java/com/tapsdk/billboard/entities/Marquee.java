/*
 * Copies an Announcement's id, template and content into a new Marquee and leaves the source
 * unchanged.
 */
package com.tapsdk.billboard.entities;

/**
 * An announcement of template "marquee".
 */
public class Marquee extends Announcement {

    public Marquee(Announcement announcement) {
        this.id = announcement.id;
        this.template = announcement.template;
        this.content = announcement.content;
    }
}
