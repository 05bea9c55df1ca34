package com.androidnetworking.common;

/** Stand-in for the networking library's request priority; OkHttp has none, so it is only kept. */
public enum Priority {
    /**
     * The library's enum also has MEDIUM and IMMEDIATE.
     */
    LOW, HIGH
}
