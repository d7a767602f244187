package com.jalbeza.dto;

/**
 * One verse of a chapter as the page, search, history and speech use it. noteId and noteContent
 * are set when the verse has a note; verseLabel replaces the number where a Bible labels verses.
 */
public class VerseInfo implements Cloneable {
    public int bookId;
    public int chapterId;
    public int verseId;
    public String bibleCode;
    public String content;
    public String bookName;
    public int noteId;
    public String noteContent;
    public String verseLabel;

    public VerseInfo() {
    }

    public VerseInfo(int bookId, int chapterId, int verseId, String bibleCode) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
