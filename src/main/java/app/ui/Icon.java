/*
 * Wraps an image as one drawable frame, cut either from a caller's image or from a named sprite
 * sheet whose frame index comes from a property table. All instances share lazily created caches
 * of sheets and tables, plus a flag that doubles every image in both dimensions. The flag is set
 * on first construction when the normal font is taller than 25 pixels. clearCache resets all
 * three, so the next construction rebuilds them and reads the font again.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is a strip of frames laid side by side, and draw clips to one frame.
 */
public final class Icon {

    private Image image;
    private int frame;
    private int frameWidth;
    private int imageHeight;
    private static Hashtable propertyCache = null;
    private static Hashtable imageCache = null;
    private static boolean scaleIcons = false;

    public Icon(Image image, int frame) {
        this(image, frame, 0);
        // Frames are taken as square: the width becomes the height of the stored image, which is
        // already doubled when scaling is on, so a 16-pixel-high strip gives 32-pixel frames; the
        // sheet constructor does the same.
        frameWidth = this.image.getHeight();
    }

    private Icon(Image image, int frame, int frameWidth) {
        if (propertyCache == null) {
            propertyCache = new Hashtable();
            if (TextCell.normalFont.getHeight() > 25) {
                scaleIcons = true;
            }
        }
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        if (scaleIcons) {
            image = Codec.scaleImage(image, image.getWidth() << 1, image.getHeight() << 1);
            frameWidth <<= 1;
        }
        this.image = image;
        this.frame = frame;
        this.frameWidth = frameWidth;
        imageHeight = image.getHeight();
    }

    /**
     * sheet names both /sheet.png and a property table. name names the entry holding the frame
     * index. Images and tables are cached per sheet.
     */
    private Icon(String sheet, String name, int extra) {
        if (propertyCache == null) {
            propertyCache = new Hashtable();
            if (TextCell.normalFont.getHeight() > 25) {
                scaleIcons = true;
            }
        }
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        image = (Image) imageCache.get(sheet);
        if (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(sheet).append(".png").toString());
                // Scaling happens before caching, so a cached sheet is already at display size and
                // is never doubled twice.
                if (scaleIcons) {
                    image = Codec.scaleImage(image, image.getWidth() << 1, image.getHeight() << 1);
                }
                imageCache.put(sheet, image);
            } catch (Exception e) {
            }
        }
        Hashtable props;
        if ((props = (Hashtable) propertyCache.get(sheet)) == null && (props = LocalizedText.loadProperties(sheet)) != null) {
            propertyCache.put(sheet, props);
        }
        // A missing or non-numeric entry makes parseInt throw, and the exception reaches the
        // caller.
        frame = Integer.parseInt((String) props.get(name));
        frameWidth = 0;
        imageHeight = image.getHeight();
    }

    public Icon(String sheet, String name) {
        this(sheet, name, 0);
        frameWidth = image.getHeight();
    }

    public Icon(Image image) {
        // A whole image is one frame as wide as the image; the private constructor doubles this
        // width along with the image when scaling is on.
        this(image, 0, image.getWidth());
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getImageHeight() {
        return imageHeight;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= imageHeight / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= imageHeight;
        }
        g.clipRect(x, y, frameWidth, imageHeight);
        // Shifting the strip left by frame times frameWidth lines the wanted frame up with x; with
        // frameWidth 16 and frame 3 the strip starts at x - 48, so its pixels 48 to 63 fill the
        // clip.
        g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        // Restoring the saved clip keeps later drawing from being cut to this icon's box.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static void clearCache() {
        scaleIcons = false;
        propertyCache = null;
        imageCache = null;
    }
}
