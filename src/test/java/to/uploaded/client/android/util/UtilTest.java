package to.uploaded.client.android.util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    @Test
    public void formatBytesPicksTheUnitAtEachBoundary() {
        final Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("999.0 Bytes", FormatUtil.formatBytes(999));
            assertEquals("1.0 kB", FormatUtil.formatBytes(1000));
            assertEquals("1.5 MB", FormatUtil.formatBytes(1500000));
            assertEquals("1.0 GB", FormatUtil.formatBytes(1000000000L));
            assertEquals("2.5 TB", FormatUtil.formatBytes(2500000000000L));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void sha1AndCookieValue() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CodecUtil.sha1("abc"));
        final Map<String, String> cookies = new LinkedHashMap<String, String>();
        assertEquals("", CodecUtil.cookieValue(cookies));
        cookies.put("PHPSESSID", "abc");
        cookies.put("login", "def");
        assertEquals("PHPSESSID=abc; login=def", CodecUtil.cookieValue(cookies));
    }
}
