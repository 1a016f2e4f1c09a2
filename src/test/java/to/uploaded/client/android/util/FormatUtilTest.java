/*
 * Checks that formatBytes switches to the next unit at each power of 1000 (999 stays in bytes,
 * 1000 becomes 1.0 kB) and prints one decimal. The US locale fixes the decimal point and is
 * restored afterward.
 */
package to.uploaded.client.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FormatUtilTest {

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
}
