/*
 * Opens a dBase III file for random reads. The constructor reads the header and field descriptors
 * once. getRow then seeks to a record and lets each DBFField parse its fixed-width text. The file
 * stays open until close.
 */
package com.ixvirix.geo.shape;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a dBase III file.
 */
public class DBF {

	/**
	 * ISO-8859-1 maps each byte to one char, so field byte offsets are also string offsets.
	 */
	private static final Charset CHARSET = Charset.forName("ISO-8859-1");

	private RandomAccessFile file;
	private Header header;

	public static class Header {

		private int recordCount;
		private int headerLength;
		private int recordLength;
		private List<DBFField> fields = new ArrayList<DBFField>();

		public int getFieldCount() {
			return fields.size();
		}

		public DBFField getField(int index) {
			return fields.get(index);
		}

		public int getRecordCount() {
			return recordCount;
		}

	}

	public DBF(File dbfFile) throws IOException {
		file = new RandomAccessFile(dbfFile, "r");
		ByteBuffer buffer = read(file, 0, 32);
		header = new Header();
		// The record count is a 32-bit value at byte 4; the header and record lengths are unsigned
		// 16-bit values at bytes 8 and 10, masked so that values above 32767 stay positive.
		header.recordCount = buffer.getInt(4);
		header.headerLength = buffer.getShort(8) & 0xFFFF;
		header.recordLength = buffer.getShort(10) & 0xFFFF;
		buffer = read(file, 32, header.headerLength - 32);
		// Descriptors are 32 bytes each and start at file offset 32; they end at a 0x0D byte or at
		// the end of the header. A descriptor's length is at byte 16 and its decimal count at byte
		// 17.
		for (int pos = 0; pos + 32 <= buffer.limit() && buffer.get(pos) != 0x0D; pos += 32) {
			String name = new String(buffer.array(), pos, 11, CHARSET);
			// The name is NUL-padded, so it is cut at the first NUL; the appended NUL makes
			// indexOf non-negative when the name fills all 11 bytes.
			name = name.substring(0, (name + '\0').indexOf('\0')).trim();
			char type = (char) buffer.get(pos + 11);
			header.fields.add(new DBFField(name, type, buffer.get(pos + 16) & 0xFF, buffer.get(pos + 17) & 0xFF));
		}
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * @return the values of record {@code index} (0-based), by field; the
	 *         deletion flag is ignored
	 */
	public synchronized Object[] getRow(int index) throws IOException {
		// For example, headerLength 97, recordLength 50 and index 2 give offset 197; the long cast
		// keeps large indexes from overflowing int.
		ByteBuffer buffer = read(file, header.headerLength + (long) index * header.recordLength, header.recordLength);
		Object[] values = new Object[header.getFieldCount()];
		// Starts at 1 to skip the deletion flag byte.
		int pos = 1;
		for (int i = 0; i < values.length; i++) {
			DBFField field = header.getField(i);
			values[i] = field.parse(new String(buffer.array(), pos, field.getLength(), CHARSET));
			pos += field.getLength();
		}
		return values;
	}

	/**
	 * @return {@code length} bytes of the file from {@code position}, little
	 *         endian
	 */
	static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
		byte[] bytes = new byte[length];
		file.seek(position);
		file.readFully(bytes);
		// Little-endian; SHP calls this too and switches to big-endian for the index entries.
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void close() throws IOException {
		file.close();
	}

}
