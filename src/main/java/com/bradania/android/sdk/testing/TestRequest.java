package com.bradania.android.sdk.testing;

/**
 * One command for TestRunner.
 */
public class TestRequest {
    /** Who asks, such as the SDK's name and version. */
    public String caller;
    /** Wall-clock millis of the request, as text. */
    public String timestamp;
    /** "PROBE|id=<command id><CMD><command>|<key=value>|...|". */
    public String command;
    /** Name of the LogEntry the measurement is stored under. */
    public String type;
    /** host:port of the server to measure against. */
    public String server;
    /** Replaces the server's port when above 0. */
    public int port;
    /** Seconds each exchange may take. */
    public int timeout;
}
