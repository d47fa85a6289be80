/*
 * Supplies row bytes for RLE-compressed BMPs, using an RLE8 decoder for compression 1 and an RLE4
 * decoder for compression 2. The first request for a row that is still empty decodes the bitmap
 * from the pixel data offset into the per-row arrays in rows. Every request then copies the cached
 * row into the caller's buffer.
 */
package com.cytania.reader.bmp;

import com.cytania.uio.RandomAccessRO;
import com.cytania.uio.io.BitInputStream;
import com.cytania.uio.io.IOutils;
import com.cytania.uio.io.RLE4InputStream;
import com.cytania.uio.io.RLE8InputStream;
import com.cytania.uio.io.RLEInputStream;
import com.cytania.uio.io.RandomAccessInputStream;

import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class RleBmpRowProducer extends BmpRowProducer {
	/**
	 * One decoded byte array per stored row, null until decoding reaches it.
	 */
	byte[][] rows;

	public RleBmpRowProducer(RandomAccessRO source, ActionListener l, BmpReader reader) {
		super(reader, source, l);
		this.rows = new byte[getHeight()][];
	}

	protected byte[] getByteRow(int y) throws IOException {
		return this.getByteRow(y, null);
	}

	protected byte[] getByteRow(int y, byte[] dataBuffer) throws IOException {
		if(dataBuffer == null) {
			// The buffer is sized by infoHeader.getZeilenLaenge().
			dataBuffer = new byte[reader.infoHeader.getZeilenLaenge()];
		}

		if(this.rows[y] == null) {
			this.readRows();
		}

		byte[] row = this.rows[y];
		// A row that decoding never reached stays null, and the buffer is returned unchanged.
		if(row != null) {
			System.arraycopy(row, 0, dataBuffer, 0, Math.min(row.length, dataBuffer.length));
		}
		return dataBuffer;
	}

	protected void readRows() {
		int bmpOffset = reader.fileHeader.dataOffset;
		RandomAccessInputStream ras = new RandomAccessInputStream(this.source, bmpOffset);
		RLEInputStream in = null;
		if(reader.infoHeader.compression == 1) {
			in = new RLE8InputStream(ras);
		} else if(reader.infoHeader.compression == 2) {
			in = new RLE4InputStream(new BitInputStream(ras));
		}

		int pos = 0;
		while(pos < this.rows.length) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(this.getWidth());
			while(true) {
				try {
					while(true) {
						// Bytes are read until the decoder throws one of the exceptions that mark
						// the end of a row, the end of the bitmap or a delta record.
						bos.write(in.read() & 255);
					}
				} catch (RLEInputStream.EndOfLineException e) {
					this.rows[pos] = bos.toByteArray();
					pos++;
					break;
				} catch (RLEInputStream.EndOfBitmapException e) {
					// The end of the bitmap stores the current row and stops, leaving any later
					// rows null.
					this.rows[pos] = bos.toByteArray();
					return;
				} catch (RLEInputStream.DeltaRecordException e) {
					// the message holds dx in the high byte and dy in the low byte (hex)
					int delta = Integer.parseInt(e.getMessage(), 16);
					// A message of "0302" gives 0x0302, so dx = 3 and dy = 2.
					int dx = delta >> 8 & 0xFF;
					int dy = delta & 255;
					int size = bos.size();
					for(int x = size; x < this.getWidth(); x++) {
						bos.write(0);
					}
					this.rows[pos] = bos.toByteArray();

					// Each row skipped by dy is filled with zeros, and the count stops at the last
					// row.
					for(int i = 0; i < dy && pos + 1 < this.rows.length; i++) {
						++pos;
						this.rows[pos] = new byte[this.getWidth()];
					}

					bos = new ByteArrayOutputStream(this.getWidth());
					// Keeps the column: with size 5 and dx 3, the next pixel lands at column 8,
					// after the copied bytes when dy is 0, or after 8 zeros on a new row.
					bos.write(this.rows[pos], 0, dy == 0 ? size : 0);
					for(int x = dy == 0 ? size : 0; x < size + dx; x++) {
						bos.write(0);
					}
				} catch (IOException e) {
					// On a read error the partial row is kept and decoding stops.
					e.printStackTrace();
					this.rows[pos] = bos.toByteArray();
					IOutils.closeStream(in);
					return;
				}
			}
		}

		IOutils.closeStream(in);
	}

}
