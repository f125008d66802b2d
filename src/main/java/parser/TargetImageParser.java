/*
 * Reads one target image record from a DataInput and returns it as a HoleImage. The record holds a
 * header, optional labels, a format byte, a byte length, and then that many bytes of compressed
 * image. parseTargetImage drives the read; readImageData copies the image bytes in 8192-byte
 * chunks, and decodeImage chooses the decoder from the format byte.
 */
package parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import golf.HoleImage;

import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;

import image.pnm.PnmDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

class TargetImageParser extends BaseReader {

    /*
       Extract a compressed image in accordance with a codeType
   */
    private Bitmap decodeImage(byte codeType, byte[] rawImage) {
        Bitmap bitmap = null;
        // Kinds 1 to 3 go to BitmapFactory and kinds 4 and 5 to PnmDecoder; any other value leaves
        // the bitmap null, and kind 0 never gets here because parseTargetImage skips decoding for
        // it.
        switch (codeType) {
            case 1:
            case 2:
            case 3:
                bitmap = BitmapFactory.decodeByteArray(rawImage,0, rawImage.length);
                break;
            case 4:
            case 5:
                bitmap = PnmDecoder.decode(rawImage);
                break;
        }
        return bitmap;
    }

    private boolean isValidImageFormat(byte kind) {
        // The byte is signed, so stored values above 127 read as negative and are rejected along
        // with 6 to 127.
        return (kind >= 0 && kind <= 5);
    }

    private byte[] readImageData(int length) throws IOException {
        byte[] chunk = new byte[8192];
        // The starting capacity is capped at one chunk; a length of 20000 is read as 8192, 8192
        // and then 3616 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            // readFully throws if the stream ends early, and parseTargetImage turns that into a
            // FormatException.
            input.readFully(chunk, 0, count);
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * Parse target type image
     *
     * @return the parsed image
     * @throws FormatException
     */
    public HoleImage parseTargetImage(long pointer, DataInput in, ValidationRules rules)
            throws FormatException {
        this.input = in;
        HoleImage holeImage = new HoleImage(pointer);
        try {
            // The header is 9 bytes: an unsigned short offsetX, an unsigned byte offsetY, an
            // unsigned byte label count stored as the width, and 5 skipped bytes.
            holeImage.setOffsetX(input.readUnsignedShort());
            int offsetY = input.readUnsignedByte();
            holeImage.setOffsetY(offsetY);
            int labelCount = input.readUnsignedByte();
            holeImage.setWidth(labelCount);
            input.skipBytes(5);

            // read labels for images
            for (int i = 0; (offsetY > 0) && (holeImage.getWidth() > 0) && (i < holeImage.getWidth()); i++) {
                holeImage.addLabel(readAscii(8), readUtf8(offsetY));
            }
            byte kind = input.readByte();
            if (isValidImageFormat(kind)) {
                holeImage.setKind(kind);
            } else {
                throw new FormatException("Invalid image format: " + kind);
            }
            // The stored height is the byte length of the image data that follows.
            holeImage.setHeight(input.readInt());
            // Kind 0 means no image data follows, and the image stays unset.
            if (holeImage.getKind() > 0) {
                if (holeImage.getHeight() < 0) {
                    throw new FormatException("Invalid image size: " + holeImage.getHeight());
                }
                byte[] rawImage = readImageData(holeImage.getHeight());
                Bitmap image = decodeImage(holeImage.getKind(), rawImage);
                holeImage.setImage(image);
            }
            return holeImage;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new FormatException("Error during parse TargetTypeImage", ex);
        }
    }
}
