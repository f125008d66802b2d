/*
 * Decodes the pixel data of a header-described image according to its tuple type, fills the shared
 * pixel array and builds an ARGB_8888 bitmap from it. The two black-and-white paths index the raw
 * byte array from the data offset. The other paths read from a ByteBuffer positioned at that
 * offset, and its default big-endian order makes getShort read the high byte first when maxValue
 * exceeds 255. Every path stops when either the data or the pixels run out.
 */
package image.pnm;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

class P7Decoder extends PnmDecoder {

	P7Decoder(Header header) {
		super(header);
		if (!header.format.equals("P7")) {
			throw new IllegalArgumentException("Wrong parser for "
					+ header.format);
		}
	}

	private void decodeBlackAndWhite(byte[] bytes) {
		int pos = header.dataOffset;
		int currentOffset = 0;
		while (pos < bytes.length && currentOffset < pixels.length) {
			byte value = bytes[pos++];
			// Only a byte of exactly 1 becomes white; 0 and every other value become black.
			pixels[currentOffset++] = value == 1 ? Color.WHITE : Color.BLACK;
		}
	}

	private void decodeBlackAndWhiteAlpha(byte[] bytes) {
		int pos = header.dataOffset;
		int currentOffset = 0;
		while (pos + 1 < bytes.length && currentOffset < pixels.length) {
			// Each pixel takes two bytes, gray then alpha, and each is fully on at value 1 and off
			// otherwise.
			int red = bytes[pos++] == 1 ? 255 : 0;
			int alpha = bytes[pos++] == 1 ? 255 : 0;
			pixels[currentOffset++] = Color.argb(alpha, red, red, red);
		}
	}

	private void decodeGrayscale(ByteBuffer buffer) {
		int currentOffset = 0;
		while (buffer.hasRemaining() && currentOffset < pixels.length) {

			int red;
			if (header.maxValue > 255) {
				red = buffer.getShort() & 0xFFFF;
			} else {
				red = buffer.get() & 0xFF;
			}
			// The compound assignment truncates back to int: with maxValue 15, scale is 17, so
			// sample 8 becomes 136 and sample 15 becomes 255.
			red *= scale;
			pixels[currentOffset++] = Color.rgb(red, red, red);
		}
	}

	private void decodeGrayscaleAlpha(ByteBuffer buffer) {
		int currentOffset = 0;
		// hasRemaining is checked once per pixel, so a trailing partial tuple makes a later get or
		// getShort throw BufferUnderflowException.
		while (buffer.hasRemaining() && currentOffset < pixels.length) {
			int alpha, red;
			if (header.maxValue > 255) {
				// With maxValue 65535, scale is about 0.00389, so sample 32768 becomes 127.
				red = (int) ((buffer.getShort() & 0xFFFF) * scale);
				alpha = buffer.getShort() & 0xFFFF;
			} else {
				red = (int) ((buffer.get() & 0xFF) * scale);
				alpha = buffer.get() & 0xFF;
			}
			alpha *= scale;
			pixels[currentOffset++] = Color.argb(alpha, red, red, red);
		}
	}

	private void decodeRgb(ByteBuffer buffer) {
		int currentOffset = 0;
		while (buffer.hasRemaining() && currentOffset < pixels.length) {
			int red, green, blue;
			if (header.maxValue > 255) {
				red = (int) ((buffer.getShort() & 0xFFFF) * scale);
				green = (int) ((buffer.getShort() & 0xFFFF) * scale);
				blue = (int) ((buffer.getShort() & 0xFFFF) * scale);
			} else {
				red = (int) ((buffer.get() & 0xFF) * scale);
				green = (int) ((buffer.get() & 0xFF) * scale);
				blue = (int) ((buffer.get() & 0xFF) * scale);
			}
			pixels[currentOffset++] = Color.rgb(red, green, blue);
		}
	}

	private void decodeRgbAlpha(ByteBuffer buffer) {
		int currentOffset = 0;
		while (buffer.hasRemaining() && currentOffset < pixels.length) {
			int red, green, blue, alpha;
			if (header.maxValue > 255) {
				red = (int) ((buffer.getShort() & 0xFFFF) * scale);
				green = (int) ((buffer.getShort() & 0xFFFF) * scale);
				blue = (int) ((buffer.getShort() & 0xFFFF) * scale);
				alpha = (int) ((buffer.getShort() & 0xFFFF) * scale);
			} else {
				red = (int) ((buffer.get() & 0xFF) * scale);
				green = (int) ((buffer.get() & 0xFF) * scale);
				blue = (int) ((buffer.get() & 0xFF) * scale);
				alpha = (int) ((buffer.get() & 0xFF) * scale);
			}
			// Alpha is scaled like the colour channels, so with maxValue 255 it passes through
			// unchanged.
			pixels[currentOffset++] = Color.argb(alpha, red, green, blue);
		}
	}

	@Override
	Bitmap decodePixels(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.position(header.dataOffset);
		// Tuple types match case-insensitively; any other value throws IllegalArgumentException
		// before a bitmap is built.
		if (header.tupleType.equalsIgnoreCase("BLACKANDWHITE")) {
			decodeBlackAndWhite(bytes);
		} else if (header.tupleType.equalsIgnoreCase("BLACKANDWHITE_ALPHA")) {
			decodeBlackAndWhiteAlpha(bytes);
		} else if (header.tupleType.equalsIgnoreCase("GRAYSCALE")) {
			decodeGrayscale(buffer);
		} else if (header.tupleType.equalsIgnoreCase("GRAYSCALE_ALPHA")) {
			decodeGrayscaleAlpha(buffer);
		} else if (header.tupleType.equalsIgnoreCase("RGB")) {
			decodeRgb(buffer);
		} else if (header.tupleType.equalsIgnoreCase("RGB_ALPHA")) {
			decodeRgbAlpha(buffer);
		} else {
			throw new IllegalArgumentException("Incorrect typle type : "
					+ header.tupleType);
		}
		return Bitmap.createBitmap(pixels, header.width, header.height,
				Bitmap.Config.ARGB_8888);
	}

}
