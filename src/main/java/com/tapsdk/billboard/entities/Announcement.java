/*
 * A serializable record of one announcement's id, template name and content, filled field by
 * field.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

/**
 * An announcement in the preferred language; template tells its kind, such as "marquee".
 */
public class Announcement implements Serializable {
    public int id;
    public String template;
    public String content;
}
