package com.jalbeza.setting;

/**
 * Settings shared by the reading and audio code.
 */
public class BibleConfig {
    /**
     * true when the Bible databases key books by book_number instead of book_id.
     */
    public static boolean useBookNumber = false;

    public static final int AUDIO_TYPE_NONE = 0;
    public static final int AUDIO_TYPE_REAL = 1;
    public static final int AUDIO_TYPE_TTS = 2;

    public static final int REAL_AUDIO_DRAMA = 1;
    public static final int REAL_AUDIO_NONDRAMA = 2;
}
