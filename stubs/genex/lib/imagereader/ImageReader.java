/*
 * Stand-in for the genex image reader library, which no package registry serves: only the members
 * that this plugin calls.
 */
package genex.lib.imagereader;

import ij.ImagePlus;

public interface ImageReader {

    /**
     * @return the next image, null at the end
     */
    ImagePlus getImage();

    /**
     * Starts again from the first image.
     */
    void reset();
}
