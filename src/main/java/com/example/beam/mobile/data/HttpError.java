/*
 * IOException that carries a status code; its message reads like "HTTP 404".
 */
package com.example.beam.mobile.data;

import java.io.IOException;

public final class HttpError extends IOException {
    public final int code;

    public HttpError(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
