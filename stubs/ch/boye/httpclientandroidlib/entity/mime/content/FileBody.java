/*
 * Stand-in for the httpclientandroidlib library (not served): a file part of a multipart body,
 * handing on to Apache httpmime 4.0.1.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {
    public FileBody(final File file) {
        super(file);
    }
}
