/*
 * Formats byte counts for display with decimal units, where 1 kB is 1000 bytes. It picks the
 * largest unit the value reaches and prints the value with one decimal place.
 */
package to.uploaded.client.android.util;

public class FormatUtil {

	public enum ByteUnit {
		Bytes, kB, MB, GB, TB
	}

	private static final long KB_SIZE = 1000L;
	private static final long MB_SIZE = KB_SIZE * KB_SIZE;
	private static final long GB_SIZE = MB_SIZE * KB_SIZE;
	private static final long TB_SIZE = GB_SIZE * KB_SIZE;
	private static final long BYTES_SIZE = 1L;

	/**
	 * Thresholds are tested from largest to smallest, so 999999 bytes gives kB and 1000000 gives
	 * MB.
	 */
	public static ByteUnit byteUnitFor(long bytes) {
		if (bytes >= TB_SIZE) {
			return ByteUnit.TB;
		} else if (bytes >= GB_SIZE) {
			return ByteUnit.GB;
		} else if (bytes >= MB_SIZE) {
			return ByteUnit.MB;
		} else if (bytes >= KB_SIZE) {
			return ByteUnit.kB;
		} else {
			return ByteUnit.Bytes;
		}
	}

	/**
	 * Uses float division, so for example 1500000 bytes in MB gives 1.5.
	 */
	public static final float byteUnitValue(long bytes, ByteUnit byteUnit) {
		float byteValue = bytes;
		switch (byteUnit) {
			case kB:
				byteValue = (float) bytes / (float) KB_SIZE;
				break;
			case MB:
				byteValue = (float) bytes / (float) MB_SIZE;
				break;
			case GB:
				byteValue = (float) bytes / (float) GB_SIZE;
				break;
			case TB:
				byteValue = (float) bytes / (float) TB_SIZE;
				break;
			case Bytes:
				byteValue = (float) bytes / (float) BYTES_SIZE;
				break;
		}

		return byteValue;
	}

	public static String formatBytes(long bytes) {
		ByteUnit byteUnit = byteUnitFor(bytes);
		float byteUnitValue = byteUnitValue(bytes, byteUnit);
		// 1500000 becomes "1.5 MB". Rounding can reach the next unit's size: 999999 gives "1000.0
		// kB". The default locale sets the decimal separator.
		return String.format("%.1f %s", byteUnitValue, byteUnit);
	}

}
