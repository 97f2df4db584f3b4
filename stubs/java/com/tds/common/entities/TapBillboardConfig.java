// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

/**
 * Billboard options: the dimension pairs (such as channel=x) that unread announcements must meet.
 */
public class TapBillboardConfig {
    public Set<Pair<String, String>> dimensionSet = new HashSet<>();
}
