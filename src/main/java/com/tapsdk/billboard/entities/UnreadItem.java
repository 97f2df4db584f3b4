/*
 * Holds only the numeric id of one unread announcement entry.
 */
package com.tapsdk.billboard.entities;

/**
 * One entry of the unread answer: the id of an announcement the device has not read.
 */
public class UnreadItem {
    public int id;
}
