/*
 * Reads a course file's metadata block, then uses the pointers and counts stored in it to read
 * target-type descriptions and target images. parseMetadata reads the fields from a DataInput and
 * fills a MetaData. The other two methods take that MetaData and seek a DataSource to the pointers
 * it holds. Each method sets the inherited input field before reading, because readAscii and the
 * image parser read through it.
 */
package parser;

import golf.HoleImage;
import golf.MetaData;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;

import golf.io.DataSource;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MetadataParser extends BaseReader {
    /**
     * Parse target type descriptions
     * @param meta - the metadata with the descriptions' location
     * @param source - the data source
     * @return a list of target type descriptions
     * @throws FormatException
     */

    public List<String> parseTargetDescriptions(MetaData meta, DataSource source)
            throws FormatException {
        try {
            // The current position is saved and restored at the end, so the caller resumes where
            // it was; on IOException the restore is skipped and the source stays inside the
            // description table.
            long pointer = source.getPosition();
            List<String> list = new ArrayList<String>();
            source.seek(meta.getTargetDescrPointer());
            // The input is taken after the seek so that readAscii starts at the description table.
            this.input = source.getInput();
            int times = meta.getTargetDescrCount();
            int size = meta.getTargetDescrLength();

            // Descriptions are fixed-width records: a count of 3 with a length of 16 reads 48
            // bytes as three strings.
            for (int i = 0; i < times; i++) {
                String description = readAscii(size);
                list.add(description);
            }
            source.seek(pointer);
            return list;
        } catch (IOException ex) {
            throw new FormatException("Error during parse target descriptions.", ex);
        }
    }

    public List<HoleImage> parseMetadataImages(MetaData meta, DataSource source)
            throws FormatException {
        // This method does not restore the position, so the source is left just past the last
        // image read.
        this.input = source.getInput();
        List<HoleImage> result = new ArrayList<HoleImage>();
        try {
            source.seek(meta.getLookupPointer());

            // The number of images read is the region length field, not the region count.
            int times = meta.getRegionLength();
            TargetImageParser reader = new TargetImageParser();
            for (int i = 0; i < times; i++) {
                // The position is taken again on each pass, so each image's pointer is where the
                // previous one ended; null rules are passed to the image parser.
                result.add(reader.parseTargetImage(source.getPosition(), this.input, null));
            }
            return result;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new FormatException("Error during parse metadata target images", ex);
        }
    }

    /**
    * Парсит метаданные
    * @throws FormatException
    */
    public MetaData parseMetadata(long pointer, DataInput in, ValidationRules rules)
            throws FormatException {
        // Nine fields are read in a fixed order and width: int, unsigned byte, int, two unsigned
        // shorts, int, unsigned short, and two ints, which makes 27 bytes in all.
        MetaData meta = new MetaData(pointer);
        this.input = in;
        try {
            meta.setTargetDescrCount(input.readInt());
            meta.setTargetDescrLength(input.readUnsignedByte());
            meta.setTargetDescrPointer(input.readInt());
            meta.setRegionCount( input.readUnsignedShort());
            meta.setRegionLocalCount( input.readUnsignedShort());
            meta.setRegionPointer(input.readInt());
            meta.setRegionLength(input.readUnsignedShort());
            meta.setLookupPointer(input.readInt());
            meta.setDataPointer(input.readInt());

            return meta;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The rules' listener is told about the error before the FormatException is thrown, so
            // rules must not be null when a read fails.
            rules.getListener().onError(ex.getMessage());
            throw new FormatException("Error during parse Meta Data", ex);
        }
    }
}
