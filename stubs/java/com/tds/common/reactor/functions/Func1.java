// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.reactor.functions;

public interface Func1<T, R> extends rx.functions.Func1<T, R> {
}
