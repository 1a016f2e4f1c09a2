/*
 * Stand-in for the httpclientandroidlib library (not served): the HTTP client, handing on to
 * Apache httpclient 4.0.1.
 */
package ch.boye.httpclientandroidlib.impl.client;

import java.io.IOException;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

public class DefaultHttpClient {
    private final org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();

    public HttpResponse execute(final HttpPost request) throws IOException {
        return new HttpResponse(client.execute(request));
    }
}
