package com.garbenor.parse;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads AMR-NB files (the voice notes the recorder makes): the "#!AMR\n" header, then frames of 20
 * ms, each starting with a byte whose bits 3-6 give the frame type and so its size.
 */
public class AmrParse {

	private static final byte[] HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/** Bytes of a frame, its first byte included, by frame type. */
	private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * The number of frames in the file; 0 when it is missing or not an AMR file.
	 */
	public static int parseFrameCount(String strPathName) {
		int nCount = 0;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(strPathName));
			byte[] header = new byte[HEADER.length];
			if (read(is, header, header.length) < header.length) {
				return 0;
			}
			for (int i = 0; i < HEADER.length; i++) {
				if (header[i] != HEADER[i]) {
					return 0;
				}
			}
			byte[] frame = new byte[32];
			int b;
			while ((b = is.read()) != -1) {
				int nSize = FRAME_SIZES[(b >> 3) & 0x0f];
				// a cut-off last frame is not counted
				if (read(is, frame, nSize - 1) < nSize - 1) {
					break;
				}
				nCount++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return nCount;
	}

	private static int read(InputStream is, byte[] buffer, int nLength) throws IOException {
		int nRead = 0;
		while (nRead < nLength) {
			int n = is.read(buffer, nRead, nLength - nRead);
			if (n == -1) {
				break;
			}
			nRead += n;
		}
		return nRead;
	}
}
