/*
 * Manages JPEG files for one owner under the app's external pictures directory, optionally inside
 * a numbered subdirectory set with setSubdirId. Every lookup goes through getPhotoDirectory, which
 * builds the path and creates it on demand. Callers can therefore list or name files without
 * checking that the directory exists. Listing methods wrap the local files as PhotoFile objects.
 */
package app.photo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PhotoStore {
    private static final FilenameFilter jpgFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String fname) {
            return fname.endsWith(".jpg");
        }
    };
    private Integer subdirId;
    private Context context;
    private long ownerId;

    public PhotoStore(Context context, long ownerId) {
        this.context = context;
        this.ownerId = ownerId;
    }

    /**
     * Names have one-second resolution, so two photos taken in the same second get the same name;
     * newPhotoFile adds a suffix for that case.
     */
    private static String createTimestampName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        return withJpgExtension(df.format(new Date()));
    }

    /**
     * Appends ".jpg" extension to the specified filename.
     *
     * @param filename filename string
     * @return string with ".jpg" appended
     */
    private static String withJpgExtension(String filename) {
        return filename + ".jpg";
    }

    private ArrayList<PhotoFile> toPhotoFiles(ArrayList<File> files) {
        ArrayList<PhotoFile> photoFiles = new ArrayList<PhotoFile>();
        for (File file : files)
            photoFiles.add(new PhotoFile(file));
        return photoFiles;
    }

    /**
     * The path is <pictures>/photos/<ownerId>, plus /<subdirId> when one is set.
     */
    public File getPhotoDirectory() {
        boolean subdirExists = subdirId != null;
        File photoDir = new File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                        "/photos/" + ownerId +
                        (subdirExists ? "/" + subdirId : "")
        );

        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        return photoDir;
    }

    public File newPhotoFile() {
        File dir = getPhotoDirectory();
        String name = createTimestampName();
        File file = new File(dir, name);
        String base = name.substring(0, name.length() - ".jpg".length());
        // Tries base.jpg, then base_1.jpg, base_2.jpg and so on until a name is free; the file
        // itself is not created here.
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, withJpgExtension(base + "_" + n));
        }
        return file;
    }

    public PhotoStore setSubdirId(Integer subdirId) {
        this.subdirId = subdirId;
        return this;
    }

    public List<File> listPhotoFiles() {
        File dir = getPhotoDirectory();
        // Returns only ".jpg" files directly in the current directory; the suffix match is
        // case-sensitive.
        return new ArrayList<File>(Arrays.asList(dir.listFiles(jpgFilter)));
    }

    public ArrayList<PhotoFile> listAllPhotos() {
        File dir = getPhotoDirectory();
        ArrayList<File> files = new ArrayList<File>();
        // Looks one level down: files from each subdirectory come first, then files in the
        // directory itself; deeper levels are not searched.
        for (File subdir : dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        })) {
            Collections.addAll(files, subdir.listFiles(jpgFilter));
        }
        Collections.addAll(files, dir.listFiles(jpgFilter));

        return toPhotoFiles(files);
    }

    /**
     * Changes and returns the given list, appending local photos after the entries already in it.
     */
    public ArrayList<PhotoFile> addAllPhotos(ArrayList<PhotoFile> uploadedPhotos) {
        uploadedPhotos.addAll(listAllPhotos());
        return uploadedPhotos;
    }
}
