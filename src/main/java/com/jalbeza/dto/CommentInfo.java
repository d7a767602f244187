package com.jalbeza.dto;

/**
 * A comment of a chapter; marker pairs it with the mark in the verse text.
 */
public class CommentInfo {
    public String marker;
    public String content;
}
