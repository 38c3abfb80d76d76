/*
 * Copies every byte from one stream to another through an 8 KB buffer.
 */
package com.mellania.androidPlus.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

	/**
	 * Copies the whole input stream to the output stream; neither is closed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// Only -1 ends the loop; a short read writes just its len bytes.
		while ((len = input.read(buf)) != -1) {
			output.write(buf, 0, len);
		}
	}
}
