/*
 * Applies display styles to TextCell objects using a property table, and caches the images those
 * styles name. A lazily created shared instance holds both the table and the image cache. reset()
 * drops that instance, so the next getInstance() builds a new one and loads the table again.
 * applyStyle() builds key names from a style name, an optional odd-row marker and a fixed suffix,
 * and falls back to default keys when the style has no key of its own. It passes hexadecimal
 * colours and images loaded through loadImage() to the cell's setters.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class LayoutStyles {
    private static LayoutStyles instance = null;
    /**
     * Keys are a prefix plus a suffix, such as TA_NEXT_ODD_BGCOLOR; values are hexadecimal colour
     * strings or image resource paths.
     */
    private Hashtable layoutProperties = app.ui.LocalizedText.loadProperties("layout");
    /**
     * Maps an image path to its loaded Image; only successful loads are stored.
     */
    private Hashtable imageCache = new Hashtable();
    private static String bgColorKey = "BGCOLOR";
    private static String selectedBgColorKey = "SBGCOLOR";
    private static String bgImageKey = "BGIMAGE";
    private static String selectedBgImageKey = "SBGIMAGE";
    private static String colorKey = "COLOR";
    private static String selectedColorKey = "SCOLOR";
    private static String oddKey = "ODD";
    /**
     * Style whose keys are the fallback for every other style: first its ODD form for odd rows,
     * then its plain form.
     */
    public static String defaultPrefix = "TA_DEF";
    public static String titleKey = "TITLE";
    public static String headerKey = "HEADER";
    public static String footerKey = "FOOTER";
    public static String noSelectKey = "NO_SELECT";
    public static String upDownKey = "TA_UP_DOWN";
    public static String anabKey = "TA_ANAB";
    public static String nextKey = "TA_NEXT";
    public static String backKey = "TA_BACK";
    public static String buttonType1Key = "TA_BUTTON_TYPE1";
    public static String buttonType2Key = "TA_BUTTON_TYPE2";
    public static String himKey = "TA_HIM";
    public static String groupKey = "TA_GROUP";
    public static String groupTopKey = "TA_GROUP_TOP";
    public static String groupMemberKey = "TA_GROUP_MEMBER";
    public static String groupLastKey = "TA_GROUP_LAST";
    public static String extLinkKey = "TA_EXTLINK";
    public static String internetKey = "TA_INTERNET";
    public static String fsMenuKey = "TA_FSMENU";
    public static String separatorKey = "TA_SEPARATOR";
    public static String listMemberKey = "TA_LIST_MEMBER";

    public static LayoutStyles getInstance() {
        if (instance == null) {
            instance = new LayoutStyles();
        }

        return instance;
    }

    private LayoutStyles() {
    }

    /**
     * The next getInstance() then creates a fresh instance, which reloads the table and starts
     * with an empty image cache.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Each attribute is looked up in up to three steps, and the first key present wins: the
     * style's own key, then TA_DEF_ODD_ only when odd, then TA_DEF_. For TA_NEXT with odd true,
     * the background colour tries TA_NEXT_ODD_BGCOLOR, TA_DEF_ODD_BGCOLOR and TA_DEF_BGCOLOR; the
     * plain TA_NEXT_BGCOLOR is not consulted. When no key is present, the setter is not called and
     * the cell keeps its earlier value.
     */
    public final void applyStyle(TextCell cell, String styleName, boolean odd, boolean withTextColors) {
        String defaultKeyPrefix = defaultPrefix + "_";
        String keyPrefix;
        if (odd) {
            keyPrefix = styleName + "_" + oddKey + "_";
        } else {
            keyPrefix = styleName + "_";
        }

        String defaultOddPrefix = defaultPrefix + "_" + oddKey + "_";
        if (this.layoutProperties.get(keyPrefix + bgColorKey) != null) {
            // Radix 16, so "FF0000" gives 16711680. A value that is not hexadecimal makes parseInt
            // throw NumberFormatException out of applyStyle.
            cell.setBackColor(Integer.parseInt((String)this.layoutProperties.get(keyPrefix + bgColorKey), 16));
        } else if (odd && this.layoutProperties.get(defaultOddPrefix + bgColorKey) != null) {
            cell.setBackColor(Integer.parseInt((String)this.layoutProperties.get(defaultOddPrefix + bgColorKey), 16));
        } else if (this.layoutProperties.get(defaultKeyPrefix + bgColorKey) != null) {
            cell.setBackColor(Integer.parseInt((String)this.layoutProperties.get(defaultKeyPrefix + bgColorKey), 16));
        }

        if (this.layoutProperties.get(keyPrefix + selectedBgColorKey) != null) {
            cell.setFocusColor(Integer.parseInt((String)this.layoutProperties.get(keyPrefix + selectedBgColorKey), 16));
        } else if (odd && this.layoutProperties.get(defaultOddPrefix + selectedBgColorKey) != null) {
            cell.setFocusColor(Integer.parseInt((String)this.layoutProperties.get(defaultOddPrefix + selectedBgColorKey), 16));
        } else if (this.layoutProperties.get(defaultKeyPrefix + selectedBgColorKey) != null) {
            cell.setFocusColor(Integer.parseInt((String)this.layoutProperties.get(defaultKeyPrefix + selectedBgColorKey), 16));
        }

        if (this.layoutProperties.get(keyPrefix + bgImageKey) != null) {
            // A value of none makes loadImage return null, so the style clears the image instead
            // of falling through to the defaults.
            cell.setBackImage(this.loadImage((String)this.layoutProperties.get(keyPrefix + bgImageKey)));
        } else if (odd && this.layoutProperties.get(defaultOddPrefix + bgImageKey) != null) {
            cell.setBackImage(this.loadImage((String)this.layoutProperties.get(defaultOddPrefix + bgImageKey)));
        } else if (this.layoutProperties.get(defaultKeyPrefix + bgImageKey) != null) {
            cell.setBackImage(this.loadImage((String)this.layoutProperties.get(defaultKeyPrefix + bgImageKey)));
        }

        if (this.layoutProperties.get(keyPrefix + selectedBgImageKey) != null) {
            cell.setFocusImage(this.loadImage((String)this.layoutProperties.get(keyPrefix + selectedBgImageKey)));
        } else if (odd && this.layoutProperties.get(defaultOddPrefix + selectedBgImageKey) != null) {
            cell.setFocusImage(this.loadImage((String)this.layoutProperties.get(defaultOddPrefix + selectedBgImageKey)));
        } else if (this.layoutProperties.get(defaultKeyPrefix + selectedBgImageKey) != null) {
            cell.setFocusImage(this.loadImage((String)this.layoutProperties.get(defaultKeyPrefix + selectedBgImageKey)));
        }

        int lineColor;
        // Text and focused-text colours are set only on request; otherwise the cell's line colours
        // are left as they were.
        if (withTextColors) {
            if (this.layoutProperties.get(keyPrefix + colorKey) != null) {
                cell.setLineColor(Integer.parseInt((String)this.layoutProperties.get(keyPrefix + colorKey), 16));
            } else if (odd && this.layoutProperties.get(defaultOddPrefix + colorKey) != null) {
                cell.setLineColor(Integer.parseInt((String)this.layoutProperties.get(defaultOddPrefix + colorKey), 16));
            } else if (this.layoutProperties.get(defaultKeyPrefix + colorKey) != null) {
                cell.setLineColor(Integer.parseInt((String)this.layoutProperties.get(defaultKeyPrefix + colorKey), 16));
            }

            if (this.layoutProperties.get(keyPrefix + selectedColorKey) != null) {
                cell.setFocusLineColor(Integer.parseInt((String)this.layoutProperties.get(keyPrefix + selectedColorKey), 16));
            } else if (odd && this.layoutProperties.get(defaultOddPrefix + selectedColorKey) != null) {
                cell.setFocusLineColor(Integer.parseInt((String)this.layoutProperties.get(defaultOddPrefix + selectedColorKey), 16));
            } else if (this.layoutProperties.get(defaultKeyPrefix + selectedColorKey) != null) {
                cell.setFocusLineColor(Integer.parseInt((String)this.layoutProperties.get(defaultKeyPrefix + selectedColorKey), 16));
            }
        }

        // The LINE key has no default fallback. When it is present, both border colours are first
        // set to -1. They are then restored only for the group top (top border), group last
        // (bottom border) and plain group (both borders) styles. Any other style ends with both
        // borders at -1, and so does any odd prefix, because it contains ODD_ and never equals
        // those names.
        if (this.layoutProperties.get(keyPrefix + "LINE") != null) {
            cell.setTopLineColor(-1);
            cell.setBottomLineColor(-1);
            lineColor = Integer.parseInt((String)this.layoutProperties.get(keyPrefix + "LINE"), 16);
            if (keyPrefix.equals(groupTopKey + "_")) {
                cell.setTopLineColor(lineColor);
            } else if (keyPrefix.equals(groupLastKey + "_")) {
                cell.setBottomLineColor(lineColor);
            } else if (keyPrefix.equals(groupKey + "_")) {
                cell.setTopLineColor(lineColor);
                cell.setBottomLineColor(lineColor);
            }
        }

    }

    /**
     * Returns null for the path none or when loading fails. A failed path is not cached, so each
     * later call tries to load it again and prints the message again.
     */
    private Image loadImage(String path) {
        if (path.equals("none")) {
            return null;
        } else if (this.imageCache.containsKey(path)) {
            return (Image)this.imageCache.get(path);
        } else {
            Image image = null;

            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                image = null;
                System.out.println("Fehlerhafte Daten in layout.properties: " + path + " nicht vorhanden");
            }

            if (image != null) {
                this.imageCache.put(path, image);
            }

            return image;
        }
    }
}
