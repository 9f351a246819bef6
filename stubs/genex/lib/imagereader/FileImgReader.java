/*
 * Stand-in for the genex image reader library, which no package registry serves: reads the image
 * files of a folder in name order, or one image file, with ImageJ.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileImgReader implements ImageReader {

    private static final List<String> EXTENSIONS = Arrays.asList("tif", "tiff", "png", "jpg", "jpeg", "bmp", "gif");

    private final File[] files;
    private int next = 0;

    private FileImgReader(DataAccess data) {
        File path = new File(data.getPath());
        File[] found = path.isDirectory() ? path.listFiles(f -> f.isFile() && EXTENSIONS.contains(extension(f)))
                : path.isFile() ? new File[] { path } : new File[0];
        Arrays.sort(found);
        files = found;
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Images are always read one file at a time.
     */
    public static class Builder {
        private final DataAccess data;

        public Builder(DataAccess data) {
            this.data = data;
        }

        public Builder getByImage(boolean byImage) {
            return this;
        }

        public FileImgReader build() {
            return new FileImgReader(data);
        }
    }

    /**
     * @return the next image titled by its file name without extension, null at the end
     */
    @Override
    public ImagePlus getImage() {
        while (next < files.length) {
            File file = files[next++];
            ImagePlus img = IJ.openImage(file.getPath());
            if (img != null) {
                String name = file.getName();
                img.setTitle(name.substring(0, name.lastIndexOf('.')));
                return img;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        next = 0;
    }
}
