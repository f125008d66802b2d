package image.pnm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hole target images in the PNM formats, as TargetImageParser hands them to PnmDecoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PnmDecoderTest {

    private static byte[] image(String header, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(), 0, header.length());
        for (int b : data) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void rowsSamplesAndHeaderSpacingFollowTheFormat() {
        // Each bitmap row starts a byte of its own: a 3-pixel row leaves 5 bits unused.
        Bitmap bits = PnmDecoder.decode(image("P4\n3 2\n", 0xA0, 0x40));
        assertEquals(Color.BLACK, bits.getPixel(0, 0));
        assertEquals(Color.WHITE, bits.getPixel(1, 0));
        assertEquals(Color.BLACK, bits.getPixel(2, 0));
        assertEquals(Color.WHITE, bits.getPixel(0, 1));
        assertEquals(Color.BLACK, bits.getPixel(1, 1));

        // Grey samples above 255 take two bytes, the high one first.
        Bitmap grey = PnmDecoder.decode(image("P5\n2 1\n65535\n", 0xFF, 0xFF, 0x80, 0x00));
        assertEquals(Color.WHITE, grey.getPixel(0, 0));
        assertEquals(Color.rgb(127, 127, 127), grey.getPixel(1, 0));

        // CR LF line ends and runs of spaces separate the header's fields too.
        Bitmap spaced = PnmDecoder.decode(image("P5\r\n2  1\r\n255\n", 10, 20));
        assertEquals(Color.rgb(20, 20, 20), spaced.getPixel(1, 0));
    }
}
