package com.jalbeza.audio;

/**
 * Told by TaskRunner how a download goes: params[0] is a TaskRunner.DOWNLOAD_* code, params[1]
 * the percent done or the error where there is one.
 */
public interface DownloadListener {
    void onDownloadStatus(Object... params);
}
