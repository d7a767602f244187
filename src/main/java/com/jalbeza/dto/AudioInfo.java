package com.jalbeza.dto;

/**
 * The recorded audio of one chapter: where it streams from, the local file name it is kept under
 * and its label. hasVerse only marks that a Bible has text for the chapter.
 */
public class AudioInfo {
    private String audioUrl;
    private String fileName;
    private String audioLabel;
    private boolean hasVerse;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public void setAudioLabel(String audioLabel) {
        this.audioLabel = audioLabel;
    }

    public boolean isHasVerse() {
        return hasVerse;
    }

    public void setHasVerse(boolean hasVerse) {
        this.hasVerse = hasVerse;
    }
}
