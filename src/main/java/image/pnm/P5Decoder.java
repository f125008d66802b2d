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
		while (pos < bytes.length && currentOffset < pixels.length) {
			int red = (int)((bytes[pos++] & 0xFF )*scale);
			pixels[currentOffset++] = Color.rgb(red, red, red);
		}
		return Bitmap.createBitmap(pixels, header.width, header.height,
				Bitmap.Config.ARGB_8888);
	}

}
