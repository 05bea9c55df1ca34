package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Stand-in for the networking library's listener of a text answer. */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
