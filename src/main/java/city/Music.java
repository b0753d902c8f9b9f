package city;

import java.io.InputStream;

// The music of a page (FrameContext.music): made by Style.getMedia from the style, played by SoundPlayer.
public class Music {
    public InputStream stream = null;  // the sound; SoundPlayer opens content contentId when null
    /**
     * Ignored while stream is set.
     */
    public int contentId = 0;          // content index of the sound
    public String mimeType = null;     // MIME type
    public int m_iRepeat = 0;          // times to play; 0: as the settings say
    public int m_iVolume = 0;          // volume level; 0: as the settings say
}
