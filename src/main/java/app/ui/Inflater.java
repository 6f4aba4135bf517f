package app.ui;

import java.io.ByteArrayOutputStream;

import com.jcraft.jzlib.JZlib;

/**
 * Unpacks zlib data (a deflate stream with the zlib header and Adler-32 trailer). CLDC has no
 * java.util.zip, so the work is handed on to JZlib.
 */
public final class Inflater {

	/**
	 * Returns the unpacked bytes. The input array is only read. Throws on a bad header, a wrong
	 * checksum, corrupt blocks and on data that ends before the stream does; bytes after the end
	 * of the stream are ignored.
	 */
	public static byte[] inflate(byte[] data) throws Exception {
		com.jcraft.jzlib.Inflater z = new com.jcraft.jzlib.Inflater();
		z.setInput(data, 0, data.length, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buffer = new byte[4096];
		try {
			while (true) {
				z.setOutput(buffer);
				int result = z.inflate(JZlib.Z_NO_FLUSH);
				out.write(buffer, 0, buffer.length - z.avail_out);
				if (result == JZlib.Z_STREAM_END) {
					break;
				}
				// Z_BUF_ERROR here means the input ran out before the end of the stream.
				if (result != JZlib.Z_OK) {
					throw new Exception("inflate: " + (z.msg != null ? z.msg : "error " + result));
				}
			}
		} finally {
			z.end();
		}
		return out.toByteArray();
	}
}
