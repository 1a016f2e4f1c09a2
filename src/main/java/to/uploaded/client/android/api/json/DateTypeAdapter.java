/*
 * Converts Date values to and from JSON strings for Gson using one fixed pattern with a numeric
 * zone offset, and maps JSON null to null in both directions.
 */
package to.uploaded.client.android.api.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTypeAdapter extends TypeAdapter<Date> {
    private final SimpleDateFormat dateFormat;

    public DateTypeAdapter() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        // A null date writes a JSON null.
        if (value != null) out.value(dateFormat.format(value)); else out.nullValue();
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        Date date = null;
        // A JSON null reads as null.
        if (in.peek() == JsonToken.NULL) {in.nextNull(); return date;}
        // nextString consumes the token before parsing, so the reader advances even when a string
        // such as "yesterday" fails to parse. The ParseException is swallowed and null is
        // returned.
        try {date = dateFormat.parse(in.nextString());} catch (final ParseException ignored) {}
        return date;
    }
}
