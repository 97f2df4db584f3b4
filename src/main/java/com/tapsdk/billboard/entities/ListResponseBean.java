/*
 * Generic holder for a list answer; dataList carries the typed items.
 */
package com.tapsdk.billboard.entities;

import java.util.List;

/**
 * A list answer of the billboard server: {"success": true, "data_list": [...]}.
 */
public class ListResponseBean<T> {
    public boolean success;
    public List<T> dataList;
}
