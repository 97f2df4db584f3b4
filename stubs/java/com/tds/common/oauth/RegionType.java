// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.oauth;

public enum RegionType {
    CN, IO
}
