package com.jalbeza.dto;

/**
 * Where a verse starts and ends in the chapter's recorded audio, in seconds.
 */
public class TimingInfo {
    public int verseId;
    public float start;
    public float end;

    public TimingInfo(int verseId, float start, float end) {
        this.verseId = verseId;
        this.start = start;
        this.end = end;
    }
}
