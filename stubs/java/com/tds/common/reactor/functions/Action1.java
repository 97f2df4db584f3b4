// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
