package com.jalbeza.bible;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalbeza.bible.vietnamese.catholic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vietcath_free";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.1.3";
  // Field from product flavor: vietcath_free
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final boolean HAS_AUDIO = true;
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String ADMOB_OPEN_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String ADMOB_REWARDED_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final boolean IS_BILINGUAL = true;
  public static final boolean IS_CATHOLIC = true;
  public static final boolean IS_PAID = false;
  public static final String LOCAL_LANGUAGE = "Việt Nam";
  public static final String LOCAL_LANGUAGE_ABBR = "Việt";
  public static final String LOCAL_ORDER_BY = "rowid";
  public static final String LOCAL_STORAGE_PATH = "bibleVietcath";
  public static final boolean MENU_BIBLE_SETTING = true;
  public static final String NEW_TESTAMENT = "Tân Ước";
  public static final String NEW_TESTAMENT_SECOND = "New Testament";
  public static final String OLD_TESTAMENT = "Cựu Ước";
  public static final String OLD_TESTAMENT_SECOND = "Old Testament";
  public static final String CONFIG_FILE = "bible_20240328.json";
  public static final boolean AUDIO_FREE = true;
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Vietnamese catholic Bible";
  public static final boolean HAS_PAID = true;
  public static final boolean HAS_TTS = false;
}
