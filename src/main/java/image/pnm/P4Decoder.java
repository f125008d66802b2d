package image.pnm;

import android.graphics.Bitmap;
import android.graphics.Color;

class P4Decoder extends PnmDecoder {

	P4Decoder(Header header) {
		super(header);
		if (!header.format.equals("P4")) {
			throw new IllegalArgumentException("Wrong parser for "
					+ header.format);
		}
	}

	private int bitToColor(byte value, int bit) {
		return ((value >> bit) & 1) == 1 ? Color.BLACK : Color.WHITE;
	}

    /* Each row starts on a byte boundary; when image width is not dividable to 8,
	 the unused bits at the end of a row's last byte are skipped. */
	@Override
	Bitmap decodePixels(byte[] bytes) {
		int pos = header.dataOffset;
		int currentOffset = 0;
		while (pos < bytes.length && currentOffset < pixels.length) {
			byte value = bytes[pos++];
			for (int bit = 7; bit >= 0 && currentOffset < pixels.length; bit--) {
				pixels[currentOffset++] = bitToColor(value, bit);
				if (currentOffset % header.width == 0) {
					break;
				}
			}
		}
		return Bitmap.createBitmap(pixels, header.width, header.height,
				Bitmap.Config.ARGB_8888);
	}

}
