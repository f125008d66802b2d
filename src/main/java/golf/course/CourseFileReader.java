/*
 * Opens a course file, reads its master header and eagerly loads the metadata block, then reads
 * packs and courses on demand. Pack and course ids are file offsets: each lookup seeks the shared
 * DataSource to the id before parsing there. One ValidationRules object serves every parse, and
 * before a course is read it gets an upper pointer bound taken from the next course or pack
 * offset.
 */
package golf.course;

import golf.Course;
import golf.HoleImage;
import golf.MasterHeader;
import golf.MetaData;
import golf.PackHeader;

import app.course.parse.CourseBuilder;
import golf.io.DataSource;
import golf.io.FileDataSource;
import parser.MetadataParser;
import pack.PackFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CourseFileReader {

    private final ReaderFactory factory = new ReaderFactory();

    private final MasterHeader index;
    private final List<Long> packIds;
    private final DataSource source;
    private long headerValue;
    private ValidationRules rules;

    private List<String> packNames;
    private List<HoleImage> courseInfos;

    public CourseFileReader(DataSource src, ErrorListener listener) throws FormatException, IOException {
        this.source = src;

        // Default rules
        rules = new DefaultValidator(listener);

        index = factory.readMaster(src).parseMasterHeader(0, src.getInput(), rules);
        headerValue = index.getMetadataPointer();

        packIds = index.getPackPointers();

        // Runs during construction, and load swallows its own failures, so a bad metadata block
        // still yields a usable reader.
        load();
    }

    public CourseFileReader(File file, ErrorListener listener) throws FormatException, IOException {
        this(new FileDataSource(file), listener);

    }

    private void load() {
        packNames = new ArrayList<>();
        courseInfos = new ArrayList<>();
        // Both lists are reset first, so after an IOException or FormatException they keep
        // whatever was assigned before the failure, possibly still empty.
        try {
            MetadataParser reader = factory.createPackReader();

            source.seek(headerValue);
            MetaData metaData = reader.parseMetadata(headerValue, source.getInput(), rules);

            packNames = reader.parseTargetDescriptions(metaData, source);
            courseInfos = reader.parseMetadataImages(metaData, source);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            // Format errors in the metadata are ignored
        }
    }

    // Pack information


    /**
     * Get all course IDs from a pack.
     * @param packId Pack ID
     * @return List of course IDs
     * @throws FormatException
     * @throws IOException
     */
    public List<Long> getCourseIds(long packId) throws FormatException, IOException {
        // The factory seeks back to the prior position after checking the version, so the pack
        // offset must be sought again before reading the header.
        PackFileParser reader = factory.createCourseReader(index, packId, source);
        source.seek(packId);
        PackHeader header = reader.readPackHeader(packId, source.getInput(), rules);
        return reader.readCoursePointers(header, source, rules);
    }

    public List<Long> getPackIds() {
        return packIds;
    }

    /**
     * Read a course from a course ID and a pack ID.
     * @param packId Pack ID
     * @param courseId Course ID
     * @return Course
     * @throws FormatException
     * @throws IOException
     */
    public Course getCourse(long packId, long courseId) throws FormatException, IOException {

        int index = packIds.indexOf(packId);
        if (index == -1) {
            rules.getListener().onError("No pack in this file");
            return null;
        }

        // End bound for the last course of this pack: the next pack's offset, or -1 (no limit) for
        // the last pack; e.g. packIds [100, 900] with packId 900 give -1.
        long nextPackPtr = index == packIds.size()-1 ? -1 : packIds.get(index+1);

        PackFileParser reader = factory.createCourseReader(this.index, packId, source);
        source.seek(packId);
        PackHeader header = reader.readPackHeader(packId, source.getInput(), rules);
        List<Long> coursePointers = reader.readCoursePointers(header, source, rules);

        if (coursePointers.size() == 0) {
            rules.getListener().onError("No courses in this pack");
            return null;
        }

        // Reuses the local index, which shadows the field, hence this.index for the master header.
        index = coursePointers.indexOf(courseId);
        if (index == -1) {
            rules.getListener().onError("Can not find course in pack");
            return null;
        }

        // A course ends where the next course starts; the last course in the pack is bounded by
        // nextPackPtr.
        long nextCoursePtr = index == coursePointers.size()-1 ? nextPackPtr : coursePointers.get(index+1);

        CourseBuilder courseBuilder =
                new CourseBuilder(source, header, false, packNames);

        source.seek(courseId);
        // The limit stays set on the shared rules after this call; getCourseIds does not reset it.
        rules.setLimit(nextCoursePtr);
        Course c = courseBuilder.readCourse(courseId, source.getInput(), rules);
        c.setName(this.index.getPackBuild());
        return c;
    }

}
