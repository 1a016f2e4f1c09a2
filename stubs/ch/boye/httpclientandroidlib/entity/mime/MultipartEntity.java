/*
 * Stand-in for the httpclientandroidlib library (not served): a multipart request body, handing
 * on to Apache httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
    public MultipartEntity(final HttpMultipartMode mode) {
        super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
    }
}
