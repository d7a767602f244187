/*
 * Holds metadata for one entry in a book or Bible listing: names, book arrays, testament strings,
 * search and table settings, and a JSON array of audio variants. Most members are plain accessors.
 * getTableName and getSearch work lazily: on first use they read a value from audioArray and cache
 * it in their field. They pick the variant whose "code" matches the "audio_type_<bibleCode>" entry
 * in the "BIBLE" shared preferences, and otherwise take the first element. The copy constructor
 * carries over only the fields used for list display.
 */
package com.jalbeza.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookItem {
	private String name;
	private int chapters;
	private String dbName;
	private String fullName;
	private String[] bookNameArray;
	private int[] bookNumberArray;
	private int testament;
	private int [] chapterCountArray;
	private int id;
	private int itemType;
	private boolean isExpanded;
	private String language;
	private String comment;
	private String bibleCode;
	private String oldTestament;
	private String newTestament;
	private String deuteroCanonical;
	private String orderBy;
	private int isRTL;
	/**
	 * Zero means "not yet resolved". getSearch reads audioArray again for as long as this stays 0.
	 */
	private int search;
	private String searchTable;
	private String column;
	private int download;
	private JSONArray audioArray;
	private String[] bookNameAbbrArray;
	private JSONArray otherArray;
	/**
	 * Null or empty means "not yet resolved" to getTableName, which fills it in on demand.
	 */
	private String tableName;
	private String timeTable;
	private boolean hasDict;
	private String audioUrl;
	private String locale;

	public String getDeuteroCanonical() {
		return deuteroCanonical;
	}

	public void setDeuteroCanonical(String deuteroCanonical) {
		this.deuteroCanonical = deuteroCanonical;
	}

	public String getOldTestament() {
		return oldTestament;
	}

	public void setOldTestament(String oldTestament) {
		this.oldTestament = oldTestament;
	}

	public String getNewTestament() {
		return newTestament;
	}

	public void setNewTestament(String newTestament) {
		this.newTestament = newTestament;
	}

	public boolean isHasDict() {
		return hasDict;
	}

	public void setHasDict(boolean hasDict) {
		this.hasDict = hasDict;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		// An empty locale is stored as null, so readers need only a null check to detect "no
		// locale".
		if(locale!=null&&locale.length()==0){
			this.locale = null;
		}else {
			this.locale = locale;
		}
	}

	public int getTestament() {
		return testament;
	}

	public void setTestament(int testament) {
		this.testament = testament;
	}

	public int[] getBookNumberArray() {
		return bookNumberArray;
	}

	public void setBookNumberArray(int[] bookNumberArray) {
		this.bookNumberArray = bookNumberArray;
	}

	public int[] getChapterCountArray() {
		return chapterCountArray;
	}

	public void setChapterCountArray(int[] chapterCountArray) {
		this.chapterCountArray = chapterCountArray;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getIsRTL() {
		return isRTL;
	}

	public void setIsRTL(int isRTL) {
		this.isRTL = isRTL;
	}

	public void setSearch(int search) {
		this.search = search;
	}

	public String getSearchTable() {
		return searchTable;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public void setSearchTable(String searchTable) {
		this.searchTable = searchTable;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}
	public String[] getBookNameAbbrArray() {
		return bookNameAbbrArray;
	}

	public void setBookNameAbbrArray(String[] bookNameAbbrArray) {
		this.bookNameAbbrArray = bookNameAbbrArray;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public JSONArray getAudioArray() {
		return audioArray;
	}
	
	public JSONArray getOtherArray(){
		return otherArray;
	}

	public void setAudioArray(JSONArray audioArray) {
		this.audioArray = audioArray;
	}

	public void setOtherArray(JSONArray otherArray) {
		this.otherArray = otherArray;
	}

	public BookItem(){
		
	}
	
	/**
	 * Copies only name, chapters, id, itemType and the expanded flag. Every other field, including
	 * all arrays, JSON and the cached table and search values, keeps its default.
	 */
	public BookItem(BookItem bookItem) {
		setName(bookItem.getName());
		setChapters(bookItem.getChapters());
		setId(bookItem.getId());
		setItemType(bookItem.getItemType());
		setExpanded(bookItem.isExpanded());
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getChapters() {
		return chapters;
	}
	public void setChapters(int chapters) {
		this.chapters = chapters;
	}
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	/**
	 * Item-type values 0 to 3 for the itemType field.
	 */
	public static final int TYPE_BOOK_ITEM = 0;
	public static final int TYPE_BIBLE_ITEM = 1;
	public static final int TYPE_CHAPTER = 2;
	public static final int TYPE_CONFIG = 3;
	public String getBibleCode() {
		return bibleCode;
	}
	public String[] getBookNameArray() {
		return bookNameArray;
	}
	public void setBookNameArray(String[] bookNameArray) {
		this.bookNameArray = bookNameArray;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Resolves the table once and caches it. For example, if audioArray holds entries with codes
	 * "a" and "b" and the stored preference is "b", the second entry's "table" is returned. If a
	 * preference is set but no code matches, tableName stays null and the lookup repeats on the
	 * next call. If audioArray is null or empty, the resulting exception is caught and logged, and
	 * the current field value is returned.
	 */
	public String getTableName(Context ctx) {
		if((tableName==null)||(tableName.equalsIgnoreCase(""))){
			try{
				// An array with fewer than two entries skips the preference lookup and uses
				// element 0.
				if(getAudioArray().length()<2){
					tableName = getAudioArray().getJSONObject(0).optString("table");
				}else{
					SharedPreferences preferences= ctx.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
					String audioType = preferences.getString("audio_type_"+getBibleCode(), null);
					if(audioType!=null){
						for(int i=0; i<getAudioArray().length(); i++){
							JSONObject audioObj = getAudioArray().getJSONObject(i);
							if(audioType.equalsIgnoreCase(audioObj.optString("code"))){
								tableName = audioObj.optString("table");
								break;
							}
						}
					}else{
						tableName = getAudioArray().getJSONObject(0).optString("table");
					}
				}
				
			}catch(Exception e){
				Log.e("jalbeza", "getFileValue error:table", e);
			}			
		}
		return tableName;
	}
	
	/**
	 * Same selection as getTableName, but for the "search" integer. optInt returns 0 for a missing
	 * key, and 0 is also the unresolved marker, so such a variant is looked up again on every
	 * call.
	 */
	public int getSearch(Context ctx) {
		if(search==0){
			try{
				if(getAudioArray().length()<2){
					search = getAudioArray().getJSONObject(0).optInt("search");
				}else{
					SharedPreferences preferences= ctx.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
					String audioType = preferences.getString("audio_type_"+getBibleCode(), null);
					if(audioType!=null){
						for(int i=0; i<getAudioArray().length(); i++){
							JSONObject audioObj = getAudioArray().getJSONObject(i);
							if(audioType.equalsIgnoreCase(audioObj.optString("code"))){
								search = audioObj.optInt("search");
								break;
							}
						}
					}else{
						search = getAudioArray().getJSONObject(0).optInt("search");
					}
				}
			}catch(Exception e){
				Log.e("jalbeza", "getFileValue error:search", e);
			}
		}
		return search;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTimeTable() {
		return timeTable;
	}

	public void setTimeTable(String timeTable) {
		this.timeTable = timeTable;
	}

	public void setBibleCode(String bibleCode) {
		this.bibleCode = bibleCode;
	}
}
