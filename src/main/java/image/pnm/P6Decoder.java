/*
 * Decodes three-byte red, green and blue samples from the header's data offset into opaque pixels,
 * scaling each channel by the shared factor.
 */
package image.pnm;

import android.graphics.Bitmap;
import android.graphics.Color;

class P6Decoder extends PnmDecoder {

	P6Decoder(Header header) {
		super(header);
		if (!header.format.equals("P6")) {
			throw new IllegalArgumentException("Wrong parser for "
					+ header.format);
		}

	}

	@Override
	Bitmap decodePixels(byte[] bytes) {
		int pos = header.dataOffset;
		int currentOffset = 0;
		// The pos + 2 check guarantees a full triple; when data runs short, the remaining pixels
		// stay 0, which is transparent black.
		while (pos + 2 < bytes.length && currentOffset < pixels.length) {
			int red = (int)((bytes[pos++] & 0xFF ) * scale);
			int green = (int)((bytes[pos++] & 0xFF ) * scale);
			int blue = (int)((bytes[pos++] & 0xFF ) * scale);
			pixels[currentOffset++] = Color.rgb(red, green, blue);
		}
		return Bitmap.createBitmap(pixels, header.width, header.height,
				Bitmap.Config.ARGB_8888);
	}

}
