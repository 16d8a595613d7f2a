/*
 * Immutable, serializable speed-test server whose name, host and country are shown only through
 * printInfo, which toString reuses.
 */
package com.bradania.android.sdk.Public;

import java.io.Serializable;

/**
 * A speed-test server.
 */
public class Server implements Serializable {

    private static final long serialVersionUID = 0L;

    private final String name;
    private final String host;
    private final String country;

    public Server(String name, String host, String country) {
        this.name = name;
        this.host = host;
        this.country = country;
    }

    public Server(Server server) {
        // Copies the three references one by one; a null server throws NullPointerException here.
        this(server.name, server.host, server.country);
    }

    /**
     * "name (country) host", as results show it.
     */
    public String printInfo() {
        // Name "A", country "B" and host "h" give "A (B) h"; a null field prints as "null".
        return name + " (" + country + ") " + host;
    }

    @Override
    public String toString() {
        return printInfo();
    }
}
