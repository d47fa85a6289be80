package com.cytania.uio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Creates {@link RandomAccessRO} sources for files, names and byte arrays.
 */
public class RandomAccessFactory {

	public static RandomAccessRO createRO(String name) throws IOException {
		return createRO(new File(name));
	}

	public static RandomAccessRO createRO(File file) throws IOException {
		return new FileRO(file);
	}

	public static RandomAccessRO createRO(byte[] bytes) {
		return new RandomAccessBufferRO(bytes);
	}

	/**
	 * Copies length bytes of ro, starting at offset, into memory.
	 */
	public static RandomAccessBufferRO createBufferedRO(RandomAccessRO ro, long offset, int length)
			throws IOException {
		byte[] bytes = new byte[length];
		ro.seek(offset);
		ro.readFully(bytes);
		return new RandomAccessBufferRO(bytes);
	}

	/**
	 * A file read through a page buffer, so small reads don't each reach the disk. The file is
	 * opened for each read from disk and closed again, so readers that are dropped hold no file
	 * handles (which would keep the file from being renamed on some systems).
	 */
	private static class FileRO implements RandomAccessRO {
		private static final int PAGE = 16384;
		private final File file;
		private final long length;
		private final byte[] page = new byte[PAGE];
		private long pageStart = -1;
		private int pageLength;
		private long pos;

		FileRO(File f) throws IOException {
			if (!f.isFile())
				throw new java.io.FileNotFoundException(f.getPath());
			file = f;
			length = f.length();
		}

		public long length() {
			return length;
		}

		public void seek(long pos) throws IOException {
			if (pos < 0)
				throw new IOException("Negative seek offset");
			this.pos = pos;
		}

		public long getFilePointer() {
			return pos;
		}

		private int readFile(long at, byte[] b, int off, int len) throws IOException {
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				raf.seek(at);
				int total = 0;
				while (total < len) {
					int n = raf.read(b, off + total, len - total);
					if (n < 0)
						break;
					total += n;
				}
				return total;
			}
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (pos >= length)
				return len == 0 ? 0 : -1;
			if (len >= PAGE) {
				int n = readFile(pos, b, off, (int) Math.min(len, length - pos));
				pos += n;
				return n;
			}
			if (pageStart < 0 || pos < pageStart || pos >= pageStart + pageLength) {
				pageStart = pos;
				pageLength = readFile(pos, page, 0, (int) Math.min(PAGE, length - pos));
				if (pageLength == 0)
					return -1;
			}
			int n = (int) Math.min(len, pageStart + pageLength - pos);
			System.arraycopy(page, (int) (pos - pageStart), b, off, n);
			pos += n;
			return n;
		}

		public void close() {
		}
	}
}
