package com.androidnetworking.error;

/** Stand-in for the networking library's error: what went wrong, and the server's answer if any. */
public class ANError extends Exception {
    private final String errorDetail;
    private final String errorBody;

    /**
     * There is no error code here, unlike the library's ANError, which has getErrorCode.
     */
    public ANError(String errorDetail, String errorBody) {
        super(errorDetail);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
