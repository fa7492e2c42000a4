package uk.wellarix.mediamagic.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.common.util.Files;

/**
 * Methods for coping with and generating images.
 * 
 */
public class Images {
    
    private static final Logger log = MLogger.log(Images.class);
    
    public static final String THUMBS_DIR = "thumbnails";    
    
    public static enum OptimiseFor {
        SPEED,
        FILESIZE
    }
    
    /**
     * Scalr keeps the aspect ratio, so the JPEG fits within xWidth by yHeight. A new temp file is
     * created on every call.
     */
    public static File scaleInTempFile(File src, int xWidth, int yHeight) throws IOException {
        File dest = Files.createTempFile(src.getName(), ".jpg");
        BufferedImage bsrc = ImageIO.read(src);
        BufferedImage rescaled = Scalr.resize(bsrc, xWidth, yHeight);
        ImageIO.write(rescaled, "JPG", dest);
        return dest;
    }
    
    /**
     * Generates a thumbnail image in a directory off the original. If there is
     * already a thumbnail then this is not re-generated.
     * @param src Original image file, expected to be an image (jpg/png/gif)
     * @param xWidth Desired thumbnail width (pixels)
     * @param yHeight Desired thumbnail height (pixels)
     * @return The generated thumbnail file or the original file if there was an error
     */
    public static File thumbnail(File src, int xWidth, int yHeight) throws IOException {
        return thumbnail(src, xWidth, yHeight, OptimiseFor.SPEED);
    }    
    
     /** Generates a thumbnail image in a directory off the original. If there is
     * already a thumbnail then this is not re-generated.
     * @param src Original image file, expected to be an image (jpg/png/gif)
     * @param xWidth Desired thumbnail width (pixels)
     * @param yHeight Desired thumbnail height (pixels)
     * @param sizeFactor What to optimise for
     * @return The generated thumbnail file or the original file if there was an error
    */
    public static File thumbnail(File src, int xWidth, int yHeight, OptimiseFor sizeFactor) throws IOException {
        if (!src.exists()) {
            log.warn("Source file {} does not exist", src);
            return src; //can't thumbnail a file that isn't there
        }

        File dir = src.getParentFile();
        
        // Nothing is cached for an unwritable folder, so each call rescales into a fresh temp
        // file.
        if (!dir.canWrite()) {
            log.error("Cannot write to image dir and create scaled images, using full sized images");
            return scaleInTempFile(src, xWidth, yHeight);
            
        }
        File thumbnaildir = new File(dir, THUMBS_DIR);
        if (!thumbnaildir.exists()) {
            thumbnaildir.mkdirs();
        }

        String[] fileName = Files.split(src);

        // The requested size is part of the name, so each size of the same source is cached
        // separately.
        File thumb = new File(thumbnaildir, fileName[1] + "-" + xWidth + "-" + yHeight + "." + fileName[2]);
        // A cached file counts only if it is not older than the source, so editing the source
        // forces regeneration. A zero-length file is a marker meaning "use the original".
        if (thumb.exists() && (thumb.lastModified() >= src.lastModified())) {
            //already done; an empty marker file means the original is used
            if (thumb.length() == 0) {
                return src;
            } else {
              return thumb;
            }
        } else {
            BufferedImage orig = ImageIO.read(src);
            // ImageIO.read returns null when no reader handles the file. The original is returned
            // and no marker is written, so the next call tries again.
            if (orig == null) return src;
            
            switch (sizeFactor) {
                case SPEED:
                    // The image is smaller than the box in both directions. An empty marker is
                    // written so later calls return the original without decoding it.
                    if ((orig.getWidth() < xWidth) && (orig.getHeight() < yHeight)) {
                        log.debug("Image is small no thumbnail required {}", src);
                        thumb.createNewFile();
                        return src;
                    }
                    break;
                case FILESIZE:
                    if ((orig.getWidth() < xWidth) && (orig.getHeight() < yHeight)) {
                        // The re-encoded copy is kept only if it is about 10% smaller than the
                        // source. For a 100 KB source the copy must be under about 90.9 KB, since
                        // 90.9 × 1.1 ≈ 100. Otherwise it is replaced by the empty marker.
                        if (!ImageIO.write(orig, "JPG", thumb) || (thumb.length() * 1.1f) >= src.length()) {
                            thumb.delete();
                            thumb.createNewFile();
                            return src;
                        } else {
                            return thumb;
                        }
                    }
                    break;
            }
            // The flush calls in finally release image buffers even when resizing or writing
            // throws.
            try {
                BufferedImage rescaled = Scalr.resize(orig, xWidth, yHeight);
                try {
                    // ImageIO.write returns false rather than throwing when no writer accepts the
                    // image.
                    if (!ImageIO.write(rescaled, "JPG", thumb)) {
                        log.warn("No JPEG writer for image {}, using original", src);
                        return src;
                    }
                } finally {
                    rescaled.flush();
                }
            } finally {
                orig.flush();
            }
            log.debug("New thumbnail generated at {}", thumb);
            return thumb;
        }
    }
    
}
