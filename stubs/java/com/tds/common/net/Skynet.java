// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.net;

/**
 * Hands out API clients. Every client talks to the server named by the system property
 * tds.api.url, so that runs point it at the stand-in server on this machine.
 */
public class Skynet {
    private static final Skynet INSTANCE = new Skynet();

    public static Skynet getInstance() {
        return INSTANCE;
    }

    public TdsApiClient getTdsApiClient(String name) {
        return new TdsApiClient(System.getProperty("tds.api.url", "http://localhost:8080"));
    }
}
