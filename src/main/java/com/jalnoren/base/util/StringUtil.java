/*
 * Returns a URL's last segment without its last extension; a name without a dot is returned whole.
 */
package com.jalnoren.base.util;

public class StringUtil {

    /** url最后一段去掉后缀，如 http://host/dir/app.apk 得到 app **/
    public static String getFileName(String url) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        int dot = name.lastIndexOf(".");
        return dot < 0 ? name : name.substring(0, dot);
    }

}
