/*
 * Decodes grayscale samples, starting at the header's data offset, into opaque gray pixels using
 * the shared scale factor.
 */
package image.pnm;

import android.graphics.Bitmap;
import android.graphics.Color;

class P5Decoder extends PnmDecoder {

	P5Decoder(Header header) {
		super(header);
		if (!header.format.equals("P5")) {
			throw new IllegalArgumentException("Wrong parser for "
					+ header.format);
		}
	}

	@Override
	Bitmap decodePixels(byte[] bytes) {
		int pos = header.dataOffset;
		int currentOffset = 0;
		// scale is below 1 only when maxValue exceeds 255, so each sample then spans two bytes,
		// high byte first.
		boolean wide = scale < 1;
		while (pos + (wide ? 1 : 0) < bytes.length && currentOffset < pixels.length) {
			int value = bytes[pos++] & 0xFF;
			if (wide) {
				value = (value << 8) | (bytes[pos++] & 0xFF);
			}
			int red = (int)(value*scale);
			pixels[currentOffset++] = Color.rgb(red, red, red);
		}
		return Bitmap.createBitmap(pixels, header.width, header.height,
				Bitmap.Config.ARGB_8888);
	}

}
