/*
 * Static helpers for the audio feature: startup configuration through AudioLink, building the
 * audio url for one chapter, and a fixed list of book names.
 */
package com.jalbeza.audio;

import android.content.Context;

public class AudioUtil {

    public static void initConfig(Context ctx) {
        AudioLink.initBibleCode(ctx, "VIETCATH", "NAB");
    }

    /**
     * The url is the base followed by "bookId_chapterId.mp3": book 1, chapter 3 gives the file
     * name 1_3.mp3. The context is unused, and a null id appears in the url as the text "null".
     */
    public static String getVietCathAudio(Context ctx, Integer bookId, Integer chapterId) {
        String baseUrl = "http://audio.example/bible/vietcatholic/";
        return baseUrl + bookId + "_" + chapterId + ".mp3";
    }

    public static String[] getBookNameArray(Context context) {
        // Builds a new array of 73 names on each call, so a caller may change the one it gets. The
        // context is unused, and some entries end in a non-breaking space, which is kept as it is.
        String[] names = new String[] {
                "S\u00e1ng Th\u1ebf K\u00fd",
                "Xu\u1ea5t H\u00e0nh",
                "L\u00eavi",
                "D\u00e2n S\u1ed1",
                "\u00d0\u1ec7 Nh\u1ecb Lu\u1eadt\u00a0",
                "Gi\u00f4su\u00ea\u00a0",
                "Th\u1ee7 L\u00e3nh",
                "R\u00fat",
                "Samuen 1",
                "Samuen 2",
                "C\u00e1c Vua 1",
                "C\u00e1c Vua 2",
                "S\u1eed Bi\u00ean 1",
                "S\u1eed Bi\u00ean 2",
                "\u00c9t Ra",
                "N\u01a1khemia",
                "T\u00f4bia\u00a0",
                "Giu\u0111itha",
                "\u00c9tte",
                "Macab\u00ea 1",
                "Macab\u00ea 2",
                "Gi\u00f3p",
                "Th\u00e1nh V\u1ecbnh",
                "Ch\u00e2m Ng\u00f4n",
                "Gi\u1ea3ng Vi\u00ean",
                "Di\u1ec5m Ca",
                "Kh\u00f4n Ngoan",
                "Hu\u1ea5n Ca",
                "Isaia",
                "Gi\u00eam\u00earia",
                "Aica",
                "Bar\u00fac",
                "Ed\u00eakien",
                "\u0110anien",
                "H\u00f4s\u00ea",
                "Gi\u00f4en",
                "Am\u1ed1t",
                "\u00d4vadia",
                "Gi\u00f4na",
                "Mikha",
                "Nakhum",
                "Khabar\u00fac",
                "X\u00f4ph\u00f4nia",
                "Kh\u00e1cgai",
                "\u00d0acaria",
                "Malakhi",
                "M\u00e1tth\u00eau",
                "M\u00e1cc\u00f4",
                "Luca",
                "Gioan",
                "T\u00f4ng\u00d0\u1ed3C\u00f4ngV\u1ee5",
                "R\u00f4ma",
                "1C\u00f4rint\u00f4",
                "2C\u00f4rint\u00f4",
                "Gal\u00e1t",
                "\u00caph\u00eas\u00f4",
                "Philiph\u00ea",
                "C\u00f4l\u00f4ss\u00ea",
                "1Thessalonica",
                "2Thessalonica",
                "1 Tim\u00f4th\u00ea",
                "2 Tim\u00f4th\u00ea",
                "Tit\u00f4",
                "Phil\u00eamon",
                "Do th\u00e1i",
                "Giac\u00f4b\u00ea",
                "1 Ph\u00ear\u00f4",
                "2 Ph\u00ear\u00f4",
                "1 Gioan",
                "2 Gioan",
                "3 Gioan",
                "Giu\u0111a",
                "Kh\u1ea3i Huy\u1ec1n"
        };

        return names;
    }
}
