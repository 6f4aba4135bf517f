package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is a strip of frames laid side by side. The field height holds the frame width, and
 * draw clips to one frame.
 */
public final class Icon {

    private Image image;
    private int frame;
    private int height;
    private int imageHeight;
    private static Hashtable imageCache = null;
    private static Hashtable iconCache = null;
    private static boolean scaleIcons = false;

    /**
     * After any doubling, the frame width is set to the image height, making the frames square.
     */
    public Icon(Image image, int frame) {
        this(image, frame, 0);
        height = this.image.getHeight();
    }

    private Icon(Image image, int frame, int height) {
        if (imageCache == null) {
            imageCache = new Hashtable();
            // Doubling is decided once, on first construction, when the normal font is taller than
            // 25 pixels. It stays fixed until clearCache.
            if (TextCell.normalFont.getHeight() > 25) {
                scaleIcons = true;
            }
        }
        if (iconCache == null) {
            iconCache = new Hashtable();
        }
        if (scaleIcons) {
            image = Codec.scaleImage(image, image.getWidth() << 1, image.getHeight() << 1);
            height <<= 1;
        }
        this.image = image;
        this.frame = frame;
        this.height = height;
        imageHeight = image.getHeight();
    }

    /**
     * key1 names both /key1.png and a property table. key2 names the entry holding the frame
     * index. Images and tables are cached per key1.
     */
    private Icon(String key1, String key2, int extra) {
        if (imageCache == null) {
            imageCache = new Hashtable();
            if (TextCell.normalFont.getHeight() > 25) {
                scaleIcons = true;
            }
        }
        if (iconCache == null) {
            iconCache = new Hashtable();
        }
        image = (Image) iconCache.get(key1);
        if (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(key1).append(".png").toString());
                if (scaleIcons) {
                    image = Codec.scaleImage(image, image.getWidth() << 1, image.getHeight() << 1);
                }
                iconCache.put(key1, image);
            } catch (Exception e) {
            }
        }
        Hashtable props;
        if ((props = (Hashtable) imageCache.get(key1)) == null && (props = LocalizedText.loadProperties(key1)) != null) {
            imageCache.put(key1, props);
        }
        frame = Integer.parseInt((String) props.get(key2));
        height = 0;
        imageHeight = image.getHeight();
    }

    public Icon(String key1, String key2) {
        this(key1, key2, 0);
        height = image.getHeight();
    }

    public Icon(Image image) {
        // Frame 0 with the full image width shows the whole image.
        this(image, 0, image.getWidth());
    }

    public final int getHeight() {
        return height;
    }

    public final int getImageHeight() {
        return imageHeight;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Bits 1, 2, 8 and 0x20 match Graphics HCENTER, VCENTER, RIGHT and BOTTOM. The value 20
        // below is TOP|LEFT.
        if ((anchor & 1) != 0) {
            x -= height / 2;
        }
        if ((anchor & 2) != 0) {
            y -= imageHeight / 2;
        }
        if ((anchor & 8) != 0) {
            x -= height;
        }
        if ((anchor & 0x20) != 0) {
            y -= imageHeight;
        }
        g.clipRect(x, y, height, imageHeight);
        // Shifting left by frame × width brings that frame under the clip. For example, frame 3
        // with width 16 shows strip columns 48–63.
        g.drawImage(image, x - frame * height, y, 20);
        // The caller's clip is restored, since clipRect only narrows it.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Resetting scaleIcons lets the next icon re-read the font height.
     */
    public static void clearCache() {
        scaleIcons = false;
        imageCache = null;
        iconCache = null;
    }
}
