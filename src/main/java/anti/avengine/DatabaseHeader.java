/*
 * Reads and rewrites the header block at the start of a definitions database file. The constructor
 * reads a masked four-byte length, then a block of that many bytes masked with XOR. It unmasks the
 * block and passes it to readBob, which reads it field by field in little-endian order into the
 * nested records held in binaryObject. The getters and setters expose a few of those fields, and
 * serialize rebuilds the layout through writeBob in the same field order. Instances come only from
 * deserialize, which leaves the stream just past the header block.
 */
package anti.avengine;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

class DatabaseHeader {

	private class binary_header {

		byte		record_type;
		int			root_id;
		int			header_id;
		int			major_ver;
		int			minor_ver;

	}

	private class binary_library {

		byte		record_type;
		int			library_id;
		String		name;

	}

	private class class_info {

		int			object_id;
		String		name;
		int			member_count;
		String[]	member_names;

	}

	/**
	 * Holds six bytes of member type codes and four bytes of extra info; readBob and writeBob copy
	 * both arrays as raw bytes without reading meaning into them.
	 */
	@SuppressWarnings("PointlessBitwiseExpression")
	private class member_type_info {

		static final int	BYTE_ENUM_SIZE		= 3 * 2;
		static final int	ADDITIONAL_INFO_SIZE	= 1 * 4;

		byte[]				byte_enum;
		byte[]				additional_info;
		int					library_id;

	}

	private class class_with_members_and_types {

		byte				record_type;
		class_info			classInfo;
		member_type_info	member_type;

		{
			classInfo = new class_info();
			member_type = new member_type_info();
		}

	}

	private class binary_object_string {

		byte	record_type;
		int		object_id;
		String	string_obj;

	}

	private class binary_object {

		binary_header								header;
		binary_library								library;
		class_with_members_and_types				class_with_members;
		binary_object_string						original_filename;
		binary_object_string						filename;
		int											version;
		long										raw_date;
		int											num_of_defs;
		int											flevel;
		byte										message_end;

		{
			header = new binary_header();
			library = new binary_library();
			class_with_members = new class_with_members_and_types();

			original_filename = new binary_object_string();
			filename = new binary_object_string();
		}

	}

	/**
	 * Size in bytes of the unmasked header block, not counting the four-byte length prefix;
	 * serialize sizes its output buffer from it.
	 */
	public int					length;
	private binary_object		binaryObject;

	private DatabaseHeader(FileInputStream inputStream) throws IOException {
		byte[] buffer = new byte[4];

		int bytesToRead = inputStream.read(buffer);
		if (bytesToRead != buffer.length) {
			throw new IOException("Failed to read header length: Read bytes = " + bytesToRead);
		}

		// The stored length is masked with 0x33333333; for example the bytes 73 33 33 33 read
		// little-endian as 0x33333373, which unmasks to 0x40, a 64-byte block.
		length = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt() ^ 0x33333333;

		// Checking the length against the bytes left in the file before allocating makes a corrupt
		// prefix fail with IOException rather than a negative or oversized array.
		long remaining = inputStream.getChannel().size() - inputStream.getChannel().position();
		if (length < 0 || length > remaining) {
			throw new IOException("Invalid header length: " + length);
		}

		byte[] headerBuffer = new byte[length];
		if (inputStream.read(headerBuffer) != length) {
			throw new IOException("Failed to read header content.");
		}

		for (int i = 0; i < headerBuffer.length; i++) {
			headerBuffer[i] ^= 0x33;
		}

		binaryObject = readBob(ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN));
	}

	static DatabaseHeader deserialize(FileInputStream inputStream) throws IOException {
		return new DatabaseHeader(inputStream);
	}

	/**
	 * One length byte, read signed, comes first, followed by that many bytes decoded as ASCII;
	 * putString writes the same layout.
	 */
	private String getString(ByteBuffer byteBuffer) {
		int stringLength = byteBuffer.get();
		byte[] stringBytes = new byte[stringLength];
		byteBuffer.get(stringBytes);

		return new String(stringBytes, Charset.forName("ASCII"));
	}

	/**
	 * Writes the character count as a single byte, then the ASCII bytes; if encoding throws, only
	 * the length byte has been written.
	 */
	private ByteBuffer putString(ByteBuffer byteBuffer, String string) {
		byteBuffer.put((byte) string.length());
		try {
			byteBuffer.put(string.getBytes("ASCII"));
		} catch (Exception ex) {
			
		}
		return byteBuffer;
	}

	/**
	 * Reads in a fixed order: header record, library record, class record with member names and
	 * type bytes, original filename, version, date, definition count, flevel, then filename. Any
	 * field that runs past the block end throws BufferUnderflowException.
	 */
	private binary_object readBob(ByteBuffer byteBuffer) {
		binary_object binaryObject = new binary_object();

		// binary header
		binaryObject.header.record_type = byteBuffer.get();
		binaryObject.header.root_id = byteBuffer.getInt();
		binaryObject.header.header_id = byteBuffer.getInt();
		binaryObject.header.major_ver = byteBuffer.getInt();
		binaryObject.header.minor_ver = byteBuffer.getInt();

		// binary library
		binaryObject.library.record_type = byteBuffer.get();
		binaryObject.library.library_id = byteBuffer.getInt();
		binaryObject.library.name = getString(byteBuffer);

		// class with members
		binaryObject.class_with_members.record_type = byteBuffer.get();
		binaryObject.class_with_members.classInfo.object_id = byteBuffer.getInt();
		binaryObject.class_with_members.classInfo.name = getString(byteBuffer);
		binaryObject.class_with_members.classInfo.member_count = byteBuffer.getInt();
		binaryObject.class_with_members.classInfo.member_names = new String[binaryObject.class_with_members.classInfo.member_count];

		for (int u = 0; u < binaryObject.class_with_members.classInfo.member_names.length; u++) {
			binaryObject.class_with_members.classInfo.member_names[u] = getString(byteBuffer);
		}

		binaryObject.class_with_members.member_type.byte_enum = new byte[member_type_info.BYTE_ENUM_SIZE];
		byteBuffer.get(binaryObject.class_with_members.member_type.byte_enum);

		binaryObject.class_with_members.member_type.additional_info = new byte[member_type_info.ADDITIONAL_INFO_SIZE];
		byteBuffer.get(binaryObject.class_with_members.member_type.additional_info);

		binaryObject.class_with_members.member_type.library_id = byteBuffer.getInt();

		// step back until the member library id matches the library id read above
		while (binaryObject.class_with_members.member_type.library_id != binaryObject.library.library_id) {
			((Buffer) byteBuffer).position(byteBuffer.position() - 3);
			// Each pass rewinds three bytes and reads four, so the read window slides forward one
			// byte per pass until it equals library.library_id; if it never matches, getInt runs
			// off the end and throws.
			binaryObject.class_with_members.member_type.library_id = byteBuffer.getInt();
		}

		// original filename
		binaryObject.original_filename.record_type = byteBuffer.get();
		binaryObject.original_filename.object_id = byteBuffer.getInt();
		binaryObject.original_filename.string_obj = getString(byteBuffer);

		// misc
		binaryObject.version = byteBuffer.getInt();
		binaryObject.raw_date = byteBuffer.getLong();	// long date
		binaryObject.num_of_defs = byteBuffer.getInt();
		binaryObject.flevel = byteBuffer.getInt();

		// filename
		binaryObject.filename.record_type = byteBuffer.get();
		binaryObject.filename.object_id = byteBuffer.getInt();
		binaryObject.filename.string_obj = getString(byteBuffer);

		// message end
		binaryObject.message_end = 11;

		return binaryObject;
	}

	/**
	 * Writes fields in exactly readBob's order after the length prefix already in the buffer and
	 * returns the whole backing array; if edited strings make the fields longer than length, a put
	 * throws BufferOverflowException.
	 */
	private byte[] writeBob(ByteBuffer byteBuffer) {
		byteBuffer
			.put(binaryObject.header.record_type)
			.putInt(binaryObject.header.root_id)
			.putInt(binaryObject.header.header_id)
			.putInt(binaryObject.header.major_ver)
			.putInt(binaryObject.header.minor_ver);

		byteBuffer
			.put(binaryObject.library.record_type)
			.putInt(binaryObject.library.library_id);
		putString(byteBuffer, binaryObject.library.name);

		byteBuffer
			.put(binaryObject.class_with_members.record_type)
			.putInt(binaryObject.class_with_members.classInfo.object_id);
		putString(byteBuffer, binaryObject.class_with_members.classInfo.name);
		byteBuffer.putInt(binaryObject.class_with_members.classInfo.member_count);
		// member_count is written separately from the names, so the two must agree for readBob to
		// parse the result back.
		for (String memberName : binaryObject.class_with_members.classInfo.member_names) {
			putString(byteBuffer, memberName);
		}

		byteBuffer.put(binaryObject.class_with_members.member_type.byte_enum);
		byteBuffer.put(binaryObject.class_with_members.member_type.additional_info);
		byteBuffer.putInt(binaryObject.class_with_members.member_type.library_id);

		byteBuffer
			.put(binaryObject.original_filename.record_type)
			.putInt(binaryObject.original_filename.object_id);
		putString(byteBuffer, binaryObject.original_filename.string_obj);

		byteBuffer
			.putInt(binaryObject.version)
			.putLong(binaryObject.raw_date)
			.putInt(binaryObject.num_of_defs)
			.putInt(binaryObject.flevel);

		byteBuffer
			.put(binaryObject.filename.record_type)
			.putInt(binaryObject.filename.object_id);
		putString(byteBuffer, binaryObject.filename.string_obj);

		byteBuffer
			.put(binaryObject.message_end);

		return byteBuffer.array();
	}

	/**
	 * Clears the top two bits of raw_date, subtracts a fixed tick offset, then divides by 10,000
	 * to give the milliseconds Date expects; a masked value one offset plus 10,000 gives Date(1).
	 */
	Date getBuildDate() {
		long dateTicks = binaryObject.raw_date & 0x3fffffffffffffffL;
		return new Date(((dateTicks - 621355968000000000L) / 1000L) / 10L);
	}

	int getFLevel() {
		return binaryObject.flevel;
	}

	String getFileName() {
		return binaryObject.filename.string_obj;
	}

	String getOriginalFileName() {
		return binaryObject.original_filename.string_obj;
	}

	long getRawDate() {
		return binaryObject.raw_date;
	}

	int getVersion() {
		return binaryObject == null ? 0 : binaryObject.version;
	}

	/**
	 * The buffer holds length plus the four-byte prefix, so output fits only while the fields keep
	 * their parsed encoded size; setRawDate and setVersion change fixed-width fields and keep it.
	 */
	byte[] serialize() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(length + 4).order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(length);

		return writeBob(byteBuffer);
	}

	void setRawDate(long rawDate) {
		binaryObject.raw_date = rawDate;
	}

	void setVersion(int version) {
		binaryObject.version = version;
	}

}
