/*
 * Each download sends the handler exactly two empty messages: WHAT_STARTED before anything else,
 * then WHAT_DONE or WHAT_FAILED. HttpDownloader.downFile does the transfer between them. The
 * handler is the only state and is fixed at construction, so one FileHelper can serve several
 * downloads in a row.
 */
package com.ralsarex.mobile72.js.im;

import android.os.Handler;

import com.ralsarex.mobile72.js.utils.HttpDownloader;

import java.io.File;

/**
 * Downloads one file and reports to a handler: what {@link #WHAT_STARTED} when the download
 * starts, {@link #WHAT_DONE} when the file is there (downloaded, or already present), and
 * {@link #WHAT_FAILED} when it could not be had. down_file does the work on the calling thread, so
 * it is called from a background thread.
 */
public class FileHelper {

    public static final int WHAT_STARTED = 1;
    public static final int WHAT_DONE = 3;
    public static final int WHAT_FAILED = 4;

    private final Handler mHandler;

    public FileHelper(Handler handler) {
        mHandler = handler;
    }

    /** Downloads url to dir/fileName; a file already at that path counts as done. */
    public void down_file(String url, String dir, String fileName) {
        mHandler.sendEmptyMessage(WHAT_STARTED);
        // The separator is added only when it is missing, so "cache" and "cache" plus a trailing
        // separator both end with exactly one separator before fileName.
        String path = dir.endsWith(File.separator) ? dir : dir + File.separator;
        // A null or empty url never reaches downFile and is treated as -1, so the caller still
        // gets WHAT_STARTED and then WHAT_FAILED.
        int ret = url == null || url.length() == 0 ? -1 : HttpDownloader.downFile(url, path, fileName);
        // downFile: 0 downloaded, 1 already there, -1 failed
        mHandler.sendEmptyMessage(ret >= 0 ? WHAT_DONE : WHAT_FAILED);
    }
}
