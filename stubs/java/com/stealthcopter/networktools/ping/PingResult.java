package com.stealthcopter.networktools.ping;

/** Stand-in for the ping library's result: the system ping's whole output. */
public class PingResult {
    /**
     * Only this field is filled, while the library's result also has isReachable and timeTaken.
     */
    public String fullString;

    @Override
    public String toString() {
        return "PingResult{fullString='" + fullString + "'}";
    }
}
