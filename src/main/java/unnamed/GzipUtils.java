/*
 * Inflates gzip data into a buffer the caller owns, and reads the uncompressed length stored in a
 * gzip trailer; that length can size the buffer that gunzipInto then fills.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import jp.obtarel.sakasho.core.SakashoSystem;

public class GzipUtils {
	private static final String TAG = GzipUtils.class.getSimpleName();

	private GzipUtils() {
	};

	/**
	 * dataOffset is a one-element in/out cursor: writing starts at dataOffset[0], which ends just
	 * past the last byte written. If the output would pass data.length, IOException is thrown
	 * after the earlier chunks are already copied.
	 */
	public static void gunzipInto(byte[] data, int dataOffset[], byte[] gzippedData) throws IOException {
		GZIPInputStream gzipInput = null;
		int totalSize = 0;
		try {
			gzipInput = new GZIPInputStream(new ByteArrayInputStream(gzippedData));
			byte[] extractedContent = new byte[16384];
			for (int bytesRead; (bytesRead = gzipInput.read(extractedContent)) != -1;) {
				totalSize += bytesRead;
				if (dataOffset[0] + bytesRead > data.length) {
					throw new IOException("Buffer overflow: " + data.length + " < " + (bytesRead + dataOffset[0]));
				}
				System.arraycopy(extractedContent, 0, data, dataOffset[0], bytesRead);
				dataOffset[0] += bytesRead;
			}
			SakashoSystem.isDebugEnabled();
			new StringBuilder().append(gzippedData.length).append(" -> ").append(totalSize);
		} finally {
			if (gzipInput != null) {
				try {
					gzipInput.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static int readGzipSize(byte[] gzippedData) {
		if ((gzippedData == null) || (gzippedData.length < 4)) {
			return -1;
		}
		// The gzip trailer stores the size little-endian in its last four bytes: a trailer ending
		// 10 27 00 00 (hex) gives 0x2710 = 10000. Sizes of 2^31 or more come out negative.
		return ((gzippedData[(gzippedData.length - 1)] & 0xFF) << 24 | (gzippedData[(gzippedData.length - 2)] & 0xFF) << 16 | (gzippedData[(gzippedData.length - 3)] & 0xFF) << 8 | gzippedData[(gzippedData.length - 4)] & 0xFF);
	}
}
