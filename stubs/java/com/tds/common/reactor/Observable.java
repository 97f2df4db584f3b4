// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;

import java.util.concurrent.Callable;

import rx.Scheduler;

/**
 * A stream of values, handed on to RxJava 1.
 */
public class Observable<T> {
    private final rx.Observable<T> observable;

    private Observable(rx.Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> Observable<T> fromCallable(Callable<? extends T> callable) {
        return new Observable<>(rx.Observable.<T>fromCallable(callable));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<>(rx.Observable.<T>error(throwable));
    }

    public <R> Observable<R> map(Func1<? super T, ? extends R> func) {
        return new Observable<>(observable.map(func));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(observable.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(observable.observeOn(scheduler));
    }

    public void subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        observable.subscribe(onNext, onError);
    }
}
