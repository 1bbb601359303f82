/*
 * Describes one definition by size, MD5 and name, built from a scanned file, a colon-separated
 * definition line, or a size and digest. Stores order it with compareTo and getHash and match it
 * with equals, which compares size first and MD5 second. For a file-based instance the MD5 is
 * computed from the file on the first size-matching comparison and then kept in md5.
 */
package anti.avengine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

final class VirusDefinition implements Comparable {

	private final static String	TAG	= VirusDefinition.class.getSimpleName();

	public File					file;
	public byte[]				md5;
	public String				name;
	public int					size;
	VirusDefinition				next;

	public VirusDefinition(File file) {
		this.file = file;

		size = (int) file.length();
	}

	VirusDefinition(String virusLine) {

		// MD5:Size:VirusName
		String[] virusLineArray = virusLine.split(":");
		if (virusLineArray.length == 3) {
			md5 = hex2byte(virusLineArray[0]);
			// A line that does not split into exactly three fields is only logged, leaving md5
			// null and size 0; a non-numeric size field throws NumberFormatException.
			size = Integer.valueOf(virusLineArray[1]);
			name = virusLineArray[2].replace("SecuriteInfo.com.", "");
		} else {
			Log.e(TAG, "Irregular virus definition line");
		}

	}

	VirusDefinition(int size, byte[] md5) {
		this.md5 = md5;
		this.size = size;
	}

	private String byte2hex(byte[] hash) {
		if (hash == null) {
			return "0";
		}

		StringBuilder stringBuilder = new StringBuilder(hash.length * 2);
		for (byte aHash : hash) {
			// %x adds no zero padding, so a byte of 0x0a prints as the single digit a.
			stringBuilder.append(String.format("%x", aHash));
		}
		return stringBuilder.toString();
	}

	@Override
	public int compareTo(Object comparingObject) {
		// Larger sizes sort first; equal sizes compare as 0 whatever their MD5.
		VirusDefinition virusDefinition = (VirusDefinition) comparingObject;
		if (size > virusDefinition.size) {
			return -1;
		} else if (size < virusDefinition.size) {
			return 1;
		} else {
			return 0;
		}
	}

	boolean equals(VirusDefinition virusDefinition) {
		if (size != virusDefinition.size) {
			return false;
		}

		// The digest is computed only after sizes match, so file contents are read only for
		// same-size candidates; it is cached in md5, and file must be set when md5 is null.
		if (md5 == null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				md5 = messageDigest.digest(readAllBytes(file));
			} catch (NoSuchAlgorithmException ex) {
				md5 = new byte[16];
			}
		}

		return Arrays.equals(md5, virusDefinition.md5);
	}

	int getHash(int size) {
		// Java's remainder keeps the sign of this.size, so negative sizes give negative values;
		// only -1 is mapped to 0.
		int hash = this.size % size;
		return hash == -1 ? 0 : hash;
	}

	private byte[] hex2byte(String string) {
		// Two hex digits make each byte; an odd-length string throws on the leftover digit, which
		// is caught, and the partly filled array is returned.
		byte[] converted = new byte[string.length() / 2];
		try {
			for (int i = 0, y = 0; i < string.length(); i++, y++) {
				converted[y] = (byte) ((Character.digit(string.charAt(i), 16) << 4) + Character.digit(string.charAt(++i), 16));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			return converted;
		}
	}

	private static byte[] readAllBytes(File file) {
		FileInputStream fileInputStream = null;
		// The buffer is sized from file.length() and filled by one read call; on any exception the
		// zero or partly filled buffer is returned.
		byte[] buffer = new byte[(int) file.length()];
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(buffer);
		} catch (Exception ex) {
			ex.printStackTrace();
			return buffer;
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return buffer;
	}

	@Override
	public String toString() {
		return String.format(
			Locale.getDefault(), "Name = %s;\n" + "MD5 = %s;\n" + "Size = %d\n",
			name, byte2hex(md5), size
		);
	}

}
