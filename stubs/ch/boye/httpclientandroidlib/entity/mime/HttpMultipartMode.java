/*
 * Stand-in for the httpclientandroidlib library (not served): the multipart modes of Apache
 * httpmime 4.0.1 under this library's name.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
    STRICT, BROWSER_COMPATIBLE
}
