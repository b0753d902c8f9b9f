/*
 * Builds a display style from an optional parent style and an optional tagged byte record, then
 * answers colour, key image and media queries from the result. The constructor first copies
 * inheritable settings from the parent, then reads one tag byte at a time, each followed by its
 * own payload, then falls back to the parent's look if no look tag appeared, and finally derives
 * effective margins and widths from the border and the screen width. The static getKeyImage picks
 * from a 22-slot array of ten normal keys, ten alternate keys and two fallbacks, and the other
 * methods do not change the style's fields.
 */
package city;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class Style
{
    public Main main = null;
    public Style parent = null;
    /**
     * Stays -1 when the data sets some look tag but not this one; a root style whose data has no
     * look tag gets a fixed colour instead.
     */
    public int backgroundColor = -1;
    public Image image = null;
    public Image altImage = null;
    public int baseColor = 0;
    public int count = 0;
    public byte layout = 0;
    /**
     * Slots 0 to 9 hold the normal image for each key, 10 to 19 the alternate image, and 20 and 21
     * the fallbacks getKeyImage uses for normal and alternate lookups.
     */
    public Image [] keyImages = new Image [22];
    public byte effectForward = 0;
    public byte effectBack = 0;
    public byte effectMode = 16;
    /**
     * Left at -1 unless tag 12 appears; it is not taken from the parent, so getMedia returns null
     * for a style whose own data has no media record.
     */
    public int mediaId = -1;
    public String mediaName = null;
    public byte mediaRepeat = 0;
    public byte mediaVolume = 0;
    public byte mode = 0;
    public int timerDelay = 0;
    public byte timerItem = 0;
    public int [] colorFrom = null;
    public int [] colorTo = null;
    public byte style = 0;
    public int vibration = -1;
    public int keepMusic = -1;
    /**
     * The underscore margins are the raw values a child copies; top, m_iTop1 and m_iBottom are
     * derived from them plus border space at the end of the constructor, so border space never
     * enters what a child inherits.
     */
    public int m_iTop_ = 5;
    public int m_iTop1_ = 0;
    public int m_iBottom_ = 0;
    public int top = 5;
    public int m_iTop1 = 0;
    public int m_iBottom = 0;
    public int width1 = 0;
    public int width2 = 0;
    /**
     * These handlers stay -1 unless their tags appear; they are not copied from the parent.
     */
    public int m_iOnAuto = -1;
    public int m_iOnKey = -1;
    public int m_iOnStilus = -1;
    public int m_iOnRelease = -1;
    /**
     * 0xFFFFFFFF equals -1, the value the constructor treats as no border, so border space is
     * added only when tag 27 sets a colour or the border is copied from the parent.
     */
    public int m_iBorderColor = 0xFFFFFFFF;
    public int m_iBorderSp1 = 0;
    public int m_iBorderWidth = 0;
    public int m_iBorderSp2 = 0;
    public int m_iBorderMask = 0;
    /**
     * Also -1 here, but a root style replaces both with fixed values before parsing and a child
     * copies its parent's.
     */
    public int m_iCursorBackground = 0xFFFFFFFF;
    public int m_iCursorColor = 0xFFFFFFFF;

    /**
     * screen supplies the Main instance and the content images that tags refer to by index;
     * parentStyle is null for a root style.
     */
    public Style(final Content screen, final Style parentStyle, final boolean inheritMargins, final byte[] data) {
        this.main = screen.app;
        this.parent = parentStyle;
        // set once colors or images are defined by the data itself
        boolean ownLook = false;
        if (parentStyle != null) {
            this.count = parentStyle.count;
            this.layout = parentStyle.layout;
            if (parentStyle.keyImages != null) {
                // Copies the parent's references into this style's own array, so key tags below
                // replace single slots without touching the parent's array.
                System.arraycopy(parentStyle.keyImages, 0, this.keyImages, 0, 22);
            }
            this.effectForward = parentStyle.effectForward;
            this.effectBack = parentStyle.effectBack;
            this.effectMode = parentStyle.effectMode;
            this.mode = parentStyle.mode;
            this.style = parentStyle.style;
            this.vibration = parentStyle.vibration;
            this.keepMusic = parentStyle.keepMusic;
            // The two branches are exclusive: with inheritMargins the child takes margins and
            // widths but keeps the no-border default, otherwise it takes the border settings but
            // starts from default margins and zero widths.
            if (inheritMargins) {
                this.m_iTop_ = parentStyle.m_iTop_;
                this.m_iTop1_ = parentStyle.m_iTop1_;
                this.m_iBottom_ = parentStyle.m_iBottom_;
                this.width1 = parentStyle.width1;
                this.width2 = parentStyle.width2;
            }
            else {
                this.m_iBorderColor = parentStyle.m_iBorderColor;
                this.m_iBorderSp1 = parentStyle.m_iBorderSp1;
                this.m_iBorderWidth = parentStyle.m_iBorderWidth;
                this.m_iBorderSp2 = parentStyle.m_iBorderSp2;
                this.m_iBorderMask = parentStyle.m_iBorderMask;
            }
            this.m_iCursorBackground = parentStyle.m_iCursorBackground;
            this.m_iCursorColor = parentStyle.m_iCursorColor;
        }
        else {
            this.m_iCursorBackground = 12632256;
            this.m_iCursorColor = 0;
        }
        // Null data leaves the inherited values as they are, but the look fallback and the margin
        // derivation below still run.
        if (data != null) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                // tagged records; an unknown tag ends parsing
                parse:
                while (true) {
                    // An exception thrown while reading any payload reaches the empty catch below,
                    // which ends parsing and keeps every field set so far.
                    final int read = byteArrayInputStream.read();
                    if (read == -1) {
                        break;
                    }
                    switch (read & 0xFF) {
                        case 0: {
                            this.baseColor = K.Q_(byteArrayInputStream);
                            ownLook = true;
                            continue;
                        }
                        case 1: {
                            this.backgroundColor = K.Q_(byteArrayInputStream);
                            ownLook = true;
                            continue;
                        }
                        case 2: {
                            this.image = screen.getContentImage(K.n_(byteArrayInputStream) & 0xFF);
                            ownLook = true;
                            continue;
                        }
                        case 3: {
                            // Capped at 10, so a stored 15 becomes 10.
                            this.count = Math.min(10, K.n_(byteArrayInputStream));
                            continue;
                        }
                        case 4: {
                            // A first length of 0 means the real length is read next with W_.
                            int length = K.m_(byteArrayInputStream);
                            if (length == 0) {
                                length = K.W_(byteArrayInputStream);
                            }
                            final byte[] imageData;
                            byteArrayInputStream.read(imageData = new byte[length], 0, imageData.length);
                            this.image = Image.createImage(imageData, 0, imageData.length);
                            ownLook = true;
                            continue;
                        }
                        case 5: {
                            // Only the value 1 moves the image set so far in this record or
                            // inherited state into altImage and clears image; any other value
                            // changes neither, yet still marks the style as having its own look.
                            if (K.n_(byteArrayInputStream) == 1) {
                                this.altImage = this.image;
                                this.image = null;
                            }
                            ownLook = true;
                            continue;
                        }
                        case 6: {
                            this.layout = (byte)K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 7: {
                            this.altImage = screen.getContentImage(K.n_(byteArrayInputStream) & 0xFF);
                            ownLook = true;
                            continue;
                        }
                        case 8: {
                            int length;
                            if ((length = K.m_(byteArrayInputStream)) == 0) {
                                length = K.W_(byteArrayInputStream);
                            }
                            final byte[] imageData;
                            byteArrayInputStream.read(imageData = new byte[length], 0, imageData.length);
                            this.altImage = Image.createImage(imageData, 0, imageData.length);
                            ownLook = true;
                            continue;
                        }
                        case 9: {
                            // Tags 9 and 10 fill the twenty key slots; tags 34 and 35 fill only
                            // the two fallback slots.
                            this.readkeynum(byteArrayInputStream, screen, 0, 20);
                            continue;
                        }
                        case 10: {
                            this.readkeydata(byteArrayInputStream, 0, 20);
                            continue;
                        }
                        case 34: {
                            this.readkeynum(byteArrayInputStream, screen, 20, 22);
                            continue;
                        }
                        case 35: {
                            this.readkeydata(byteArrayInputStream, 20, 22);
                            continue;
                        }
                        case 11: {
                            // The three effect bytes must appear in this order: forward, back,
                            // mode.
                            this.effectForward = (byte)K.n_(byteArrayInputStream);
                            this.effectBack = (byte)K.n_(byteArrayInputStream);
                            this.effectMode = (byte)K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 12: {
                            this.mediaId = K.n_(byteArrayInputStream);
                            this.mediaRepeat = (byte)K.n_(byteArrayInputStream);
                            this.mediaVolume = (byte)K.n_(byteArrayInputStream);
                            // The name length comes after volume, and exactly that many following
                            // bytes form mediaName.
                            final int nameLength = K.n_(byteArrayInputStream);
                            final byte[] nameBytes;
                            byteArrayInputStream.read(nameBytes = new byte[nameLength], 0, nameLength);
                            this.mediaName = K.toString(nameBytes, 0, nameLength);
                            continue;
                        }
                        case 13: {
                            this.mode = (byte)K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 14: {
                            this.timerItem = (byte)K.n_(byteArrayInputStream);
                            this.timerDelay = K.W_(byteArrayInputStream);
                            continue;
                        }
                        case 15: {
                            // Pairs are read interleaved, from then to, so index i of both arrays
                            // always belongs to the same mapping.
                            final int pairCount = K.n_(byteArrayInputStream);
                            this.colorFrom = new int[pairCount];
                            this.colorTo = new int[pairCount];
                            for (int i = 0; i < pairCount; ++i) {
                                this.colorFrom[i] = K.Q_(byteArrayInputStream);
                                this.colorTo[i] = K.Q_(byteArrayInputStream);
                            }
                            ownLook = true;
                            continue;
                        }
                        case 16: {
                            this.style = (byte)K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 17: {
                            this.vibration = K.W_(byteArrayInputStream);
                            continue;
                        }
                        case 18: {
                            this.keepMusic = K.W_(byteArrayInputStream);
                            continue;
                        }
                        case 20: {
                            // Tags 20 and 21 give widths in characters scaled by the character
                            // width, while 31 and 32 give them directly; for example 4 characters
                            // at width 6 become 24, and whichever tag comes later in the data
                            // wins.
                            this.width1 = K.n_(byteArrayInputStream) * this.main.getCharWidth();
                            continue;
                        }
                        case 21: {
                            this.width2 = K.n_(byteArrayInputStream) * this.main.getCharWidth();
                            continue;
                        }
                        case 31: {
                            this.width1 = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 32: {
                            this.width2 = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 19: {
                            this.m_iTop_ = K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 33: {
                            this.m_iTop1_ = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 26: {
                            this.m_iBottom_ = K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 22: {
                            this.m_iOnAuto = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 23: {
                            this.m_iOnKey = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 24: {
                            this.m_iOnStilus = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 25: {
                            this.m_iOnRelease = K.m_(byteArrayInputStream);
                            continue;
                        }
                        case 27: {
                            this.m_iBorderColor = K.Q_(byteArrayInputStream);
                            this.m_iBorderSp1 = K.n_(byteArrayInputStream);
                            this.m_iBorderWidth = K.n_(byteArrayInputStream);
                            this.m_iBorderSp2 = K.n_(byteArrayInputStream);
                            this.m_iBorderMask = K.n_(byteArrayInputStream);
                            continue;
                        }
                        case 29: {
                            // Switches the border off, including one copied from the parent or set
                            // earlier by tag 27, so no border space is added below.
                            this.m_iBorderColor = -1;
                            continue;
                        }
                        case 28: {
                            this.m_iCursorBackground = K.Q_(byteArrayInputStream);
                            this.m_iCursorColor = K.Q_(byteArrayInputStream);
                            continue;
                        }
                        case 30: {
                            // Only the cursor background is cleared; the cursor colour keeps its
                            // inherited or earlier value.
                            this.m_iCursorBackground = -1;
                            continue;
                        }
                        default: {
                            break parse;
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        // Look fields are all or nothing: if any look tag was read, none of these six comes from
        // the parent, so a record setting only baseColor leaves backgroundColor at -1 and both
        // images null.
        if (!ownLook) {
            if (parentStyle != null) {
                this.baseColor = parentStyle.baseColor;
                this.backgroundColor = parentStyle.backgroundColor;
                this.image = parentStyle.image;
                this.altImage = parentStyle.altImage;
                this.colorFrom = parentStyle.colorFrom;
                this.colorTo = parentStyle.colorTo;
            }
            else {
                this.backgroundColor = 16777215;
            }
        }
        // Effective margins are rebuilt from the raw values, so border space is added exactly
        // once.
        this.top = this.m_iTop_;
        this.m_iTop1 = this.m_iTop1_;
        this.m_iBottom = this.m_iBottom_;
        if (this.m_iBorderColor != -1) {
            // Each set bit of the mask adds the whole border space to one side: with spacings 2
            // and 3 and width 1 the space is 6, and a mask of 5 adds 6 to width1, top and m_iTop1.
            final int borderSpace = this.getBorderSpace();
            if ((this.m_iBorderMask & 0x1) != 0x0) {
                this.width1 += borderSpace;
            }
            if ((this.m_iBorderMask & 0x2) != 0x0) {
                this.width2 += borderSpace;
            }
            if ((this.m_iBorderMask & 0x4) != 0x0) {
                this.top += borderSpace;
                this.m_iTop1 += borderSpace;
            }
            if ((this.m_iBorderMask & 0x8) != 0x0) {
                this.m_iBottom += borderSpace;
            }
        }
        // width1 is capped at the screen width and width2 at what width1 leaves, so with a maximum
        // of 176, width1 100 and width2 100 give width2 76.
        final int maxWidth = this.main.getMaxWidth();
        this.width1 = Math.min(maxWidth, this.width1);
        this.width2 = Math.min(maxWidth - this.width1, this.width2);
    }
    
    /**
     * Reads one image index per slot from from up to to; 0 keeps the slot's inherited image and
     * any other value n loads content image n - 1, unlike tags 2 and 7, which pass the index
     * unchanged.
     */
    private void readkeynum(final ByteArrayInputStream byteArrayInputStream, final Content screen, final int from, final int to) throws Exception {
        for (int i = from; i < to; ++i) {
            final int index = K.n_(byteArrayInputStream) & 0xFF;
            if (index > 0) {
                this.keyImages[i] = screen.getContentImage(index - 1);
            }
        }
    }
    
    /**
     * Reads one size per slot: 0 keeps the inherited image, 1 means the true size is read next, 2
     * means a slot number follows whose image is shared, and any other size is followed by that
     * many bytes of encoded image.
     */
    private void readkeydata(final ByteArrayInputStream byteArrayInputStream, final int from, final int to) throws Exception {
        for (int i = from; i < to; ++i) {
            int size = K.m_(byteArrayInputStream);
            if (size == 1) {
                size = K.W_(byteArrayInputStream);
            }
            if (size == 2) {
                // reuse an already loaded key image
                final int source;
                // Only a slot already handled in this array can be shared; a reference to the
                // current or a later slot is read but ignored, so the slot keeps its image.
                if ((source = K.m_(byteArrayInputStream)) < i) {
                    this.keyImages[i] = this.keyImages[source];
                }
            }
            else if (size != 0) {
                final byte[] imageData;
                byteArrayInputStream.read(imageData = new byte[size], 0, imageData.length);
                this.keyImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
        }
    }
    
    /**
     * Key 10 maps to slot 0 and keys 0 to 9 read slot key, or key + 10 when alternate; an empty
     * slot or a key above 10 falls back to slot 20 or 21, so key 3 with alternate reads slot 13
     * and, if null, slot 21. When copy is given, both the normal and alternate images of the key
     * are copied into it whatever alternate is.
     */
    public static Image getKeyImage(final Image[] images, final int key, final boolean alternate, final Image[] copy) {
        Image image = null;
        final int offset = alternate ? 10 : 0;
        final int fallback = alternate ? 21 : 20;
        int index = key;
        if (index == 10) {
            index = 0;
        }
        if (index < 10) {
            image = images[index + offset];
            if (copy != null) {
                copy[index] = images[index];
                copy[index + 10] = images[index + 10];
            }
        }
        if (image == null) {
            image = images[fallback];
        }
        return image;
    }
    
    /**
     * Space one bordered side takes: spacing before, line width and spacing after; the constructor
     * adds it once for each side the mask selects.
     */
    public int getBorderSpace() {
        return this.m_iBorderSp1 + this.m_iBorderWidth + this.m_iBorderSp2;
    }
    
    /**
     * Colour 1 always maps to baseColor; other colours go through the tag 15 pairs, where the
     * first matching entry wins and an unmatched colour comes back unchanged, so with colorFrom
     * {5} and colorTo {9}, 5 gives 9 and 7 gives 7.
     */
    public int getColor(int color) {
        if (color == 1) {
            return this.baseColor;
        }
        if (this.colorFrom != null) {
            for (int i = 0; i < this.colorFrom.length; ++i) {
                if (this.colorFrom[i] == color) {
                    return this.colorTo[i];
                }
            }
            return color;
        }
        return color;
    }
    
    /**
     * Builds a new Music on each call from tag 12's values; mediaVolume is an index into
     * Settings.m_aiAudioLevel, not a volume itself.
     */
    public Music getMedia() {
        if (this.mediaId == -1) {
            return null;
        }
        final Music l = new Music();
        l.contentId = this.mediaId;
        l.mimeType = this.mediaName;
        l.m_iRepeat = this.mediaRepeat;
        l.m_iVolume = Settings.m_aiAudioLevel[this.mediaVolume];
        return l;
    }
    
    /**
     * Looks up only normal images in this style's own array, falling back to slot 20.
     */
    public Image getKeyImage(final int key, final Image[] copy) {
        return getKeyImage(this.keyImages, key, false, copy);
    }
}
