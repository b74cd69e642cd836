/*
 * Builds the shared storage folders, with the video and apk folders nested under the project
 * folder.
 */
package com.jalnoren.base.util;

import android.os.Environment;

public class Const {

    /** 项目公用目录 **/
    public static final String SELF_PATH = Environment.getExternalStorageDirectory().getPath() + "/jalnoren";

    public static final String MP4_PATH = SELF_PATH + "/video";

    public static final String APK_PATH = SELF_PATH + "/apk";

}
