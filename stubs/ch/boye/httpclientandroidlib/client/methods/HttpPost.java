/*
 * Stand-in for the httpclientandroidlib library (not served): a POST request, handing on to
 * Apache httpclient 4.0.1.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {
    public HttpPost(final String uri) {
        super(uri);
    }
}
