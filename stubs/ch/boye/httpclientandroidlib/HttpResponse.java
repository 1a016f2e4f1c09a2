/*
 * Stand-in for the httpclientandroidlib library (not served): the response of DefaultHttpClient,
 * handing on to Apache httpclient 4.0.1.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.StatusLine;

public class HttpResponse {
    private final org.apache.http.HttpResponse response;

    public HttpResponse(final org.apache.http.HttpResponse response) {
        this.response = response;
    }

    public StatusLine getStatusLine() {
        return response.getStatusLine();
    }
}
