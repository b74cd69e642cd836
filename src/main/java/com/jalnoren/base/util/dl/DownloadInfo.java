/*
 * Holds one download's target file, progress and state as public mutable fields. The manager, its
 * worker thread and UI callbacks all read and write the same object. The constructor fills in a
 * missing file type from the url, chooses a directory by type, creates it, and stores in path the
 * extensionless file the worker writes into; on completion the manager renames it to path +
 * fileType.
 */
package com.jalnoren.base.util.dl;

import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.base.util.Const;
import com.jalnoren.base.util.LogUtil;
import com.jalnoren.base.util.StringUtil;

import java.io.File;

public class DownloadInfo {

    /**下载路径**/
    public String path;

    /**下载Url**/
    public String url;

    public int versionCode;

    /** 0：未下载 1：下载中 2：暂停中 3:等待下载 4:下载失败 5:下载成功 6:安装成功 **/
    public int state = 0;

    public String fileType;
    public String packageName;

    /**
     * Bytes already written to the file at path; the worker sends it as the start of the Range
     * request and appends from here.
     */
    public long curSize = 0l;
    /**
     * Set by the worker to the response length plus curSize; it stays 0 until a response arrives.
     */
    public long totalSize;

    public DownloadManager.DownloadTask task;

    public DownloadInfo(String url, String fileType, String name, String packageName, String path) {
        this.url = url;
        this.packageName = packageName;
        // An empty fileType is taken from the url's last dot, so callers that pass null still get
        // a type for choosing the directory.
        if (TextUtils.isEmpty(fileType)) {
            this.fileType = getType(url);
        } else {
            this.fileType = fileType;
        }
        if (TextUtils.isEmpty(path)) {
            if (DownloadManager.TYPE_MP4.equals(this.fileType)) {
                path = Const.MP4_PATH;
            } else if (DownloadManager.TYPE_APK.equals(this.fileType)) {
                path = Const.APK_PATH;
            } else {
                path = Const.SELF_PATH;
            }
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The stored path has no extension; an empty name falls back to
        // StringUtil.getFileName(url).
        this.path = path + "/" + (TextUtils.isEmpty(name) ? StringUtil.getFileName(url) : name);
        LogUtil.e("DownloadInfo", url + "--" + this.path);
    }

    private String getType(String url) {
        String fileType = url.substring(url.lastIndexOf("."));
        if (fileType.length() > 4) {
            Log.e("DownloadInfo", "Type error:" + url);
            fileType = ".temp";
        }
        return fileType;
    }

}
