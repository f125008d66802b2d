/*
 * Parses a PNM-family header from raw bytes, picks the decoder subclass for its format and returns
 * the bitmap that subclass builds. parseHeader checks the two-byte magic and reads width, height,
 * maxValue and the data offset, or hands P7 to parseP7Header for its keyword lines. The subclass
 * constructor then validates the dimensions, derives scale and allocates pixels before
 * decodePixels runs. A header cut short throws ArrayIndexOutOfBoundsException.
 */
package image.pnm;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

public abstract class PnmDecoder {
	static class Header {
		public int width, height;
		String format;
		int maxValue;
		int dataOffset;
		int depth;
		String tupleType = null;
	};

	private static List<Integer> WHITESPACE = Arrays.asList(9, 10, 11, 12, 13,
			32, 133, 160);

	Header header;
	int pixels[];
	double scale;

	PnmDecoder(Header header) {
		// The long product catches a width times height that would overflow int before the pixel
		// array is sized.
		if (header.width <= 0 || header.height <= 0
				|| (long) header.width * header.height > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid image dimensions: "
					+ header.width + "x" + header.height);
		}
		this.header = header;
		// Maps samples onto 0 to 255: maxValue 15 gives 17 and maxValue 1 (P4) gives 255, while
		// 255 is pinned to exactly 1.0.
		scale = 255.0 / header.maxValue;
		if (header.maxValue == 255) {
			scale = 1.0;
		}
		pixels = new int[header.width * header.height];
	}

	abstract Bitmap decodePixels(byte[] bytes);

	private static Header parseHeader(byte[] bytes) {
		if (bytes[0] != 'P'
				|| !(bytes[1] == '4' || bytes[1] == '5' || bytes[1] == '6' || bytes[1] == '7')) {
			throw new IllegalArgumentException(
					"Not supported file format :" +
							new String(
									new byte[]{bytes[0], bytes[1]}));
		}
		Header header = new Header();
		header.format = new String(new byte[] { bytes[0], bytes[1] });
		if (header.format.equals("P7")) {
			return parseP7Header(header, bytes);
		}
		int pos = 0;
		pos = skipWhitespace(bytes, pos);
		// Skips any mix of comment lines and whitespace before the width; skipUntil resumes just
		// past each newline.
		while (bytes[pos] == '#' || WHITESPACE.contains((int) bytes[pos])) {
			pos = bytes[pos] == '#' ? skipUntil(bytes, pos, 10) : pos + 1; // skip comment till end of line
		}

		int posBeforeWidth = pos;
		pos = skipWhitespace(bytes, pos);
		// The length drops the one separator that skipWhitespace consumed: for P5 640 480 255 plus
		// a newline, width is bytes 3 to 5 and pos becomes 7, and height and maxValue follow the
		// same way, leaving dataOffset 15.
		String widthDigits = new String(bytes, posBeforeWidth, pos
				- posBeforeWidth - 1);
		header.width = Integer.parseInt(widthDigits);

		int posBeforeHeight = pos;
		pos = skipWhitespace(bytes, pos);
		String heightDigits = new String(bytes, posBeforeHeight, pos
				- posBeforeHeight - 1);
		header.height = Integer.parseInt(heightDigits.trim());

		if (header.format.equals("P4")) {
			header.maxValue = 1;
			header.dataOffset = pos;
		} else {
			int posBeforeMax = pos;
			pos = skipWhitespace(bytes, pos);
			String maxDigits = new String(bytes, posBeforeMax, pos
					- posBeforeMax - 1);
			header.maxValue = Integer.parseInt(maxDigits.trim());
			header.dataOffset = pos;

		}
		return header;
	}

	/**
	 * Returns the trimmed number between startPosition and the next newline, paired with the index
	 * just past that newline.
	 */
	private static Pair<Integer, Integer> readNumber(byte[] bytes,
												 int startPosition) {
		int pos = startPosition;
		pos = skipUntil(bytes, pos, 10);
		String tokenStr = new String(bytes, startPosition, pos
				- startPosition - 1);
		return new Pair<>(Integer.parseInt(tokenStr.trim()), pos);
	}

	private static Header parseP7Header(Header header, byte[] bytes) {
		int pos = 0;
		pos = skipWhitespace(bytes, pos);
		// Keywords are recognised by their first letter only and skipped by a fixed length; the
		// first E the scan reaches is taken as ENDHDR, and unrecognised bytes are stepped over one
		// at a time.
		while (bytes[pos] != 'E') {
			while (bytes[pos] == '#') {
				pos = skipUntil(bytes, pos, 10); // skip comment till end of
													// line
			}
			if (bytes[pos] == 'W') {
				pos += 5; // "WIDTH"
				Pair<Integer, Integer> result = readNumber(bytes, pos);
				pos = result.second;
				header.width = result.first;
			} else if (bytes[pos] == 'H') {
				pos += 6; // "HEIGHT"
				Pair<Integer, Integer> result = readNumber(bytes, pos);
				pos = result.second;
				header.height = result.first;
			} else if (bytes[pos] == 'M') {
				pos += 6; // "MAXVAL"
				Pair<Integer, Integer> result = readNumber(bytes, pos);
				pos = result.second;
				header.maxValue = result.first;
			} else if (bytes[pos] == 'D') {
				pos += 5;// "DEPTH"
				Pair<Integer, Integer> result = readNumber(bytes, pos);
				pos = result.second;
				header.depth = result.first;
			} else if (bytes[pos] == 'T') {
				pos += 8; // "TUPLTYPE"
				int posBeforeToken = pos;
				pos = skipUntil(bytes, pos, 10);
				String tokenStr = new String(bytes, posBeforeToken, pos
						- posBeforeToken - 1);
				header.tupleType = tokenStr.trim();

			} else {
				pos++;
			}
		}
		pos += 6; // "ENDHDR"
		// The extra 1 skips the newline after ENDHDR.
		header.dataOffset = pos + 1;
		return header;
	}

	public static Bitmap decode(byte[] bytes) {
		Header header = PnmDecoder.parseHeader(bytes);
		PnmDecoder decoder;
		if (header.format.equalsIgnoreCase("P4")) {
			decoder = new P4Decoder(header);
		} else if (header.format.equalsIgnoreCase("P5")) {
			decoder = new P5Decoder(header);
		} else if (header.format.equalsIgnoreCase("P6")) {
			decoder = new P6Decoder(header);
		} else if (header.format.equalsIgnoreCase("P7")) {
			decoder = new P7Decoder(header);
		} else {
			throw new IllegalArgumentException("Unsupported file type: "
					+ header.format);
		}
		return decoder.decodePixels(bytes);
	}

	/**
	 * Skips leading whitespace, runs through the next token, and returns the index just past the
	 * first whitespace byte after it, so it consumes exactly one separator.
	 */
	private static int skipWhitespace(byte[] bytes, int start) {
		int pos = start;
		while (WHITESPACE.contains((int) bytes[pos])) {
			pos++;
		}
		while (true) {
			if (WHITESPACE.contains((int) bytes[pos++])) {
				return pos;
			}
		}
	}

	/**
	 * Returns the index just past the first occurrence of symbol at or after start.
	 */
	private static int skipUntil(byte[] bytes, int start, int symbol) {
		int pos = start;
		while (true) {
			if (bytes[pos++] == symbol) {
				return pos;
			}
		}
	}
}
