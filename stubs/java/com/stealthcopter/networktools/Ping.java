package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stand-in for the ping library: one ping with the system's ping command. */
public class Ping {
    private final String address;
    private int timeOutMillis = 1000;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public PingResult doPing() throws IOException, InterruptedException {
        // The library keeps its timeout in milliseconds, but ping's -W takes whole seconds, at
        // least 1, so 2500 gives 2 and 300 gives 1.
        Process process = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(Math.max(1, timeOutMillis / 1000)), address)
                .redirectErrorStream(true).start();
        PingResult result = new PingResult();
        result.fullString = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return result;
    }
}
