// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.reactor.schedulers;

import rx.Scheduler;

public class Schedulers {

    public static Scheduler io() {
        return rx.schedulers.Schedulers.io();
    }
}
