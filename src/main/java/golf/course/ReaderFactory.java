package golf.course;

import golf.MasterHeader;

import app.packs.MasterHeaderReader;
import golf.io.DataSource;
import parser.MetadataParser;
import pack.PackFileParser;

import java.io.IOException;

/**
 * Factory class hiding the complexity of instantiating the right reader.
 *
 */
public final class ReaderFactory {

    /**
     * Create and return a master header reader suitable to use to read header
     * from the specified source, and check format.
     *
     * @param src  Input stream
     * @return Suitable reader for the input
     * @throws FormatException if input's format is not supported
     * @throws java.io.IOException
     */
    public MasterHeaderReader readMaster(DataSource src) throws FormatException, IOException {
        // A null source fails with an unchecked exception, not a FormatException.
        if (src == null) {
            throw new RuntimeException("Null argument for data source");
        }

        // Position is saved and restored, so probing the version leaves the caller's read position
        // unchanged.
        long initialPos = src.getPosition();
        src.seek(0);
        String version = MasterHeaderReader.readMasterHeaderVersion(src.getInput());
        src.seek(initialPos);

        if (!MasterHeaderReader.isValidVersion(version)) {
            // Unsupported versions throw a plain FormatException, not a VersionException.
            throw new FormatException("Unsupported Master Header version [" + version + "] in " + src.getName());
        }

        return new MasterHeaderReader();
    }

    public MetadataParser createPackReader() {
        return new MetadataParser();
    }

    public PackFileParser createCourseReader(MasterHeader index, long packId, DataSource src) throws
            FormatException, IOException {

        if (src == null) {
            throw new RuntimeException("Null argument for data source");
        }

        long initialPos = src.getPosition();
        // The pack version is read at the pack's own offset, which is packId.
        src.seek(packId);
        String version = PackFileParser.readMasterHeader(src.getInput());
        src.seek(initialPos);

        if (!PackFileParser.isSupportedVersion(version)) {
            throw new FormatException("Unsupported Master Header version");
        }

        return new PackFileParser(index);
    }
}
