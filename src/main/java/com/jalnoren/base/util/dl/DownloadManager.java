/*
 * Runs file downloads, each on its own new thread, resuming from partial files with HTTP Range
 * requests and tracking them through shared DownloadInfo objects. Callers get an info from
 * getDownloadInfo, which reports installed, finished or partial state from the package manager and
 * the disk, and then start it with singleDownload or downloadVideo. Each active info sits in a
 * ConcurrentHashMap keyed by its partial-file path until the worker finishes, fails or sees a
 * pause. Registered observers are called synchronously under the manager lock. An optional
 * per-download listener is posted through UIUtil.postTaskSafely and rechecks the state under the
 * same lock before firing.
 */
package com.jalnoren.base.util.dl;

import android.text.TextUtils;

import com.jalnoren.base.util.ApkUtil;
import com.jalnoren.base.util.LogUtil;
import com.jalnoren.base.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManager {

    private static final String TAG = "DownloadManager";
    public static final String TYPE_ZIP = ".zip";
    public static final String TYPE_MP4 = ".mp4";
    public static final String TYPE_APK = ".apk";
    public static final String TYPE_JPG = ".jpg";
    public static final String TYPE_PNG = ".png";
    public static final String TYPE_GIF = ".gif";

    /**
     * These values are written to DownloadInfo.state; every posted callback compares the current
     * state with the one it was posted for and drops itself if they differ.
     */
    public static final int STATE_UNDOWNLOAD = 0; // 未下载
    public static final int STATE_DOWNLOADING = 1; // 下载中
    public static final int STATE_PAUSEDOWNLOAD = 2; // 暂停中
    public static final int STATE_WAITINGDOWNLOAD = 3; // 等待下载
    public static final int STATE_DOWNLOADFAILED = 4; // 下载失败
    public static final int STATE_DOWNLOADED = 5; // 下载成功
    public static final int STATE_INSTALLED = 6; // 安装成功

    /**
     * One plain client shared by all download threads, separate from the cached client in
     * ApiManager so large files never go through the HTTP cache.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    /** 存储下载对象信息 **/
    private Map<String, DownloadInfo> mSingleDlInfo = new ConcurrentHashMap<>();

    /**
     * Video downloads are tracked apart from single downloads, so removeAllVideo stops only these
     * and getDownloadInfo never returns a video's live info.
     */
    private Map<String, DownloadInfo> mDlVideoInfo = new ConcurrentHashMap<>();

    /**
     * Guarded by the manager's monitor: add, delete, clear and notify all synchronize on this.
     */
    List<DownloadObserver> observers = new ArrayList<>();

    private DownloadManager() {
    }

    /**
     * The nested holder class is initialized only on first access, and the JVM makes that
     * initialization thread-safe, so no locking is needed here.
     */
    public static DownloadManager get() {
        return DownloadHolder.INSTANCE;
    }

    public static class DownloadHolder {

        public static final DownloadManager INSTANCE = new DownloadManager();

    }

    /**
     * 普通下载，并将下载文件放到项目公用目录中，自己管理
     * @param url 下载地址
     * @param fileType 文件类型，如.txt，.ppt...
     * @param fileName 指定名字，如果你不希望根据url切割
     * @param suffixName 后缀名，如zip，fileType为空时使用
     */
    public void singleDownload(String url, String fileType, String fileName, String suffixName) {
        // A suffix such as "zip" is turned into ".zip" only when fileType is empty; the null check
        // matters because getFileType switches on the string and would throw on null.
        singleDownload(getDownloadInfo(url, TextUtils.isEmpty(fileType) && suffixName != null ? getFileType(suffixName) : fileType, fileName, null));//访问网络时没有进度的接口
    }

    /**
     * Starts without a listener, so progress reaches only registered observers.
     */
    public void singleDownload(DownloadInfo info) {
        singleDownload(info, null);
    }

    /**
     * 启动普通下载
     * @param info 下载信息
     * @param listener 下载进度回调接口（不使用后可以直接放null即可）
     */
    public void singleDownload(final DownloadInfo info, final DownloadListener listener) {
        //当前所有下载的key为info.path
        if (mSingleDlInfo.get(info.path) == null) {
            // The task and WAITING state are attached before the thread starts, so observers and
            // getDownloadInfo see the info as queued rather than unstarted.
            DownloadTask task = new DownloadTask(info, listener);
            info.task = task;
            info.state = STATE_WAITINGDOWNLOAD;
            if (listener != null) {
                //进度信息回调到主线程
                UIUtil.postTaskSafely(new Runnable() {

                    @Override
                    public void run() {
                        // The posted callback runs later; holding the lock and rechecking WAITING
                        // drops it if the worker has already moved the state on.
                        synchronized (DownloadManager.this) {
                            //在请求网络时就界面反馈
                            if (info.state == STATE_WAITINGDOWNLOAD) {
                                listener.doDownload(info);
                            }
                        }
                    }

                });
            }
            notifyObservers(info);//这里通知界面变化，向所有注册在这个观察者队列的对象反馈WAITING状态
            // Registering under info.path makes a second call with the same path a no-op while
            // this download is active.
            mSingleDlInfo.put(info.path, info);
            new Thread(task).start();
        }
    }

    /**
     * Same start sequence as singleDownload but with no listener and no WAITING notification; the
     * entry goes into the video map.
     */
    public void downloadVideo(DownloadInfo info) {
        if(mDlVideoInfo.get(info.path) == null){
            DownloadTask task = new DownloadTask(info, null);
            info.task = task;
            info.state = STATE_WAITINGDOWNLOAD;
            mDlVideoInfo.put(info.path, info);
            new Thread(task).start();
        }
    }

    public void cancel(DownloadInfo info) {
        cancel(info, null);
    }

    public void cancel(final DownloadInfo info, final DownloadListener listener) {
        try {
            // The worker checks this state after every read and stops writing, so this only asks
            // it to stop and does not interrupt a blocked network read.
            info.state = STATE_PAUSEDOWNLOAD;
            if (listener != null) {
                UIUtil.postTaskSafely(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (DownloadManager.this) {
                            if (info.state == STATE_PAUSEDOWNLOAD) {
                                listener.doDownload(info);
                            }
                        }
                    }

                });
            }
            notifyObservers(info);
            // Only the single-download map is cleared here; a video entry is removed by its worker
            // once it notices the pause.
            mSingleDlInfo.remove(info.path);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Marking every info paused before clearing lets each running worker end its loop; the partial
     * files stay on disk for a later resume.
     */
    public void removeAll() {
        try {
            Iterator<DownloadInfo> iterator = mSingleDlInfo.values().iterator();
            while (iterator.hasNext()) {
                DownloadInfo info = iterator.next();
                info.state = STATE_PAUSEDOWNLOAD;
            }
            mSingleDlInfo.clear();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void removeAllVideo(){
        try {
            Iterator<DownloadInfo> iterator = mDlVideoInfo.values().iterator();
            while (iterator.hasNext()) {
                DownloadInfo info = iterator.next();
                info.state = STATE_PAUSEDOWNLOAD;
            }
            mDlVideoInfo.clear();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public DownloadInfo getDownloadInfo(String url, String fileType) {
        return getDownloadInfo(url, fileType, null, null);
    }

    /**
     * 获取下载信息时同时给出文件状态 有：安装成功 下载成功 正在下载 下载失败
     * @param packageName 包名用于判断安装状态
     */
    public String getApkDlProgress(String url, String packageName) {
        // Returns a percent string with special codes. For curSize 2,500,000 of totalSize
        // 10,000,000 it computes 250,000,000 / 10,000,000 = 25 and returns "25". An unknown size
        // gives "0", failure gives "-1", downloaded gives "100" and installed gives "200".
        DownloadInfo info = getApkInfo(url, packageName);
        String percent = "-1";
        switch (info.state) {
            case STATE_UNDOWNLOAD:
            case STATE_DOWNLOADING:
            case STATE_PAUSEDOWNLOAD:
            case STATE_WAITINGDOWNLOAD:
                if (info.curSize > 0 && info.totalSize > 0) {
                    // curSize * 100 is done in long arithmetic before the cast, so files over 21
                    // MB do not overflow.
                    percent = String.valueOf((int) (info.curSize * 100 / info.totalSize));
                } else {
                    percent = "0";
                }
                break;
            case STATE_DOWNLOADFAILED:
                percent = "-1";
                break;
            case STATE_DOWNLOADED:
                percent = "100";
                break;
            case STATE_INSTALLED:
                percent = "200";
                break;
        }
        return percent;
    }

    public DownloadInfo getApkInfo(String url, String packageName) {
        // The package name is also used as the file name, so an app's partial and finished apk
        // files are found again by package.
        return getDownloadInfo(url, TYPE_APK, packageName, packageName, null);
    }

    /**
     * The id becomes the file name, so the same id always maps to the same video file.
     */
    public DownloadInfo getIqyMvInfo(String url, String IqyId) {
        return getDownloadInfo(url, TYPE_MP4, IqyId, null);
    }

    public DownloadInfo getDownloadInfo(String url, String fileType, String name, String path) {
        return getDownloadInfo(url, fileType, name, null, path);
    }

    /**
     * 获取一个DownloadInfo实例 会检查包名是否安装文件是否完整
     * @param name 文件名，为空时从url中截取
     * @param packageName 包名，用于判断是否是已安装状态
     * @param path 下载目录，为空时按文件类型选择
     */
    public DownloadInfo getDownloadInfo(String url, String fileType, String name, String packageName, String path) {
        // A new info is built on every call, and the constructor already creates the target
        // directory.
        DownloadInfo info = new DownloadInfo(url, fileType, name, packageName, path);

        String targetType = fileType;
        // A bare suffix like "apk" is compared as ".apk" for the installed check.
        if (!TextUtils.isEmpty(fileType) && !fileType.contains(".")) {
            targetType = getFileType(fileType);
        }
        // The installed check applies only to apk downloads that have a package name; the
        // installed version code is recorded as well.
        if (TYPE_APK.equals(targetType) && !TextUtils.isEmpty(packageName)
                && ApkUtil.isAppInstalled(packageName)) {//已经安装
            info.state = STATE_INSTALLED;
            info.versionCode = ApkUtil.getApkVersionCode(packageName);
        } else if (!TextUtils.isEmpty(info.path) && mSingleDlInfo.get(info.path) != null) {//在当前正在下载的物件信息中包含
            info = mSingleDlInfo.get(info.path);
        } else {
            // A file named path + fileType exists only after a completed download was renamed, so
            // finding it means done.
            File file = new File(info.path + info.fileType);
            if (file.exists()) {//已经下载
                info.state = STATE_DOWNLOADED;
            } else {
                // A leftover extensionless file is a partial download; its length becomes curSize,
                // so the next start resumes with Range from that byte.
                file = new File(info.path);//下载中
                if (file.exists()) {
                    info.curSize = file.length();
                }
            }
        }
        return info;
    }

    public static String getFileType(String suffixName) {
        String fileType = null;
        // Unknown suffixes return null, and a null suffixName throws NullPointerException because
        // Java switches on strings call hashCode.
        switch (suffixName) {
            case "zip":
                fileType = TYPE_ZIP;
                break;
            case "mp4":
                fileType = TYPE_MP4;
                break;
            case "apk":
                fileType = TYPE_APK;
                break;
            case "jpg":
                fileType = TYPE_JPG;
                break;
            case "png":
                fileType = TYPE_PNG;
                break;
            case "gif":
                fileType = TYPE_GIF;
                break;
        }
        return fileType;
    }

    /** 单条下载 **/
    public interface DownloadListener {

        void doDownload(DownloadInfo info);

    }

    public interface DownloadObserver {

        /**
         * Called on the thread that changed the state, which may be the download thread, while the
         * manager lock is held.
         */
        void updateDonloadInfo(DownloadInfo info);

    }

    /**
     * One task per started download; it owns the network response and file stream and reports its
     * outcome through state, observers, listener and map removal.
     */
    public class DownloadTask implements Runnable {

        private DownloadInfo mInfo;
        private DownloadListener mListener;

        public DownloadTask(DownloadInfo info, DownloadListener listener) {
            mInfo = info;
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                // A partial file of 4096 bytes sends "bytes=4096-"; a fresh download sends
                // "bytes=0-".
                Request request = new Request.Builder().url(mInfo.url).header("RANGE", "bytes=" + mInfo.curSize + "-").build();//mInfo.curSize标记下载起始位置
                Response response = okHttpClient.newCall(request).execute();//获取来自服务器的Response
                if (response.isSuccessful()) {//请求成功
                    ResponseBody body = response.body();
                    // A 200 instead of 206 means the whole file is coming, so curSize is reset and
                    // the stream below is opened without append, overwriting the partial file.
                    if (response.code() != 206) {//服务器不支持断点续传，返回整个文件
                        mInfo.curSize = 0;
                    }
                    // For a 206 with 6000 bytes remaining after 4096, total becomes 10096. An
                    // unknown length of -1 leaves a wrong total until it is recomputed from the
                    // file after the loop.
                    mInfo.totalSize = body.contentLength() + mInfo.curSize;
                    mInfo.state = STATE_DOWNLOADING;
                    notifyObservers(mInfo);
                    if (mListener != null) {
                        //进度信息回调到主线程
                        UIUtil.postTaskSafely(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (DownloadManager.this) {
                                    if (mInfo.state == STATE_DOWNLOADING) {
                                        mListener.doDownload(mInfo);//回调
                                    }
                                }
                            }

                        });
                    }
                    InputStream is = body.byteStream();//输入流，从curSize处开始的数据
                    LogUtil.e("mInfo === " + mInfo.path);
                    LogUtil.e("mInfo === " + mInfo.url);
                    // Append mode is chosen from curSize, which matches the reset above.
                    FileOutputStream fos = new FileOutputStream(mInfo.path, mInfo.curSize > 0);//输出流，续传时追加写入到已有文件后边
                    byte[] buffer = new byte[1024];//字节数组缓冲区
                    int real_size;//一次性读入的字节数，真实字节数有可能没有buffer的大
                    // The read happens before the pause check, so a chunk read after a pause is
                    // dropped unwritten and curSize still matches the file length.
                    while ((real_size = is.read(buffer)) != -1 && mInfo.state != STATE_PAUSEDOWNLOAD) {//从输入缓冲区读入到buffer
                        fos.write(buffer, 0, real_size);//将buffer写入输出流
                        mInfo.curSize += real_size;
                        if (mListener != null) {
                            //进度信息回调到主线程
                            UIUtil.postTaskSafely(new Runnable() {

                                @Override
                                public void run() {
                                    synchronized (DownloadManager.this) {
                                        if (mInfo.state == STATE_DOWNLOADING) {
                                            mListener.doDownload(mInfo);
                                        }
                                    }
                                }

                            });
                        }
                        notifyObservers(mInfo);
                    }
                    fos.close();
                    body.close();
                    // Pause reaches here both from cancel and removeAll, and the info leaves
                    // whichever map held it.
                    if (mInfo.state == STATE_PAUSEDOWNLOAD) {//当前下载被人为地要求暂停，则停止下载
                        if (mListener != null) {
                            //进度信息回调到主线程
                            UIUtil.postTaskSafely(new Runnable() {

                                @Override
                                public void run() {
                                    synchronized (DownloadManager.this) {
                                        if (mInfo.state == STATE_PAUSEDOWNLOAD) {
                                            mListener.doDownload(mInfo);
                                        }
                                    }
                                }

                            });
                        }
                        notifyObservers(mInfo);
                        mSingleDlInfo.remove(mInfo.path);
                        mDlVideoInfo.remove(mInfo.path);
                    } else {//下载完成
                        File file = new File(mInfo.path);
                        // When the server sent no length, the file size becomes the total, so the
                        // size check below always passes.
                        if (body.contentLength() == -1) {//服务器没有给出文件大小
                            mInfo.totalSize = file.length();
                        }
                        // A short file means the stream ended early; the IOException below sends
                        // it to the failure path with the partial file kept for resume.
                        if (file.length() == mInfo.totalSize) {//刚刚完毕
                            // The rename is what getDownloadInfo later takes as proof of
                            // completion.
                            file.renameTo(new File(mInfo.path + mInfo.fileType));
                            // The state change and its notifications happen under the lock, so no
                            // posted callback can see a half-updated state.
                            synchronized (DownloadManager.this) {
                                mInfo.state = STATE_DOWNLOADED;
                                if (mListener != null) {
                                    //进度信息回调到主线程
                                    UIUtil.postTaskSafely(new Runnable() {

                                        @Override
                                        public void run() {
                                            synchronized (DownloadManager.this) {
                                                if (mInfo.state == STATE_DOWNLOADED) {
                                                    mListener.doDownload(mInfo);
                                                }
                                            }
                                        }

                                    });
                                }
                                notifyObservers(mInfo);
                                mSingleDlInfo.remove(mInfo.path);
                                mDlVideoInfo.remove(mInfo.path);
                            }

                        } else {
                            throw new IOException("Size error:" + file.length() + "/" + mInfo.totalSize);
                        }
                    }
                } else {
                    // Error responses are closed here because no body is read; the info is marked
                    // failed and removed so it can be started again.
                    response.close();
                    mInfo.state = STATE_DOWNLOADFAILED;
                    notifyObservers(mInfo);
                    if (mListener != null) {
                        //进度信息回调到主线程
                        UIUtil.postTaskSafely(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (DownloadManager.this) {
                                    if (mInfo.state == STATE_DOWNLOADFAILED) {
                                        mListener.doDownload(mInfo);
                                    }
                                }
                            }

                        });
                    }
                    mSingleDlInfo.remove(mInfo.path);
                    mDlVideoInfo.remove(mInfo.path);
                }
            } catch (Exception e) {
                // Any exception, network or the size mismatch, ends as FAILED. Whatever was
                // written stays on disk, so a new info for the same path resumes from its length.
                LogUtil.e(e);
                mInfo.state = STATE_DOWNLOADFAILED;
                notifyObservers(mInfo);
                if (mListener != null) {
                    //进度信息回调到主线程
                    UIUtil.postTaskSafely(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (DownloadManager.this) {
                                if (mInfo.state == STATE_DOWNLOADFAILED) {
                                    mListener.doDownload(mInfo);
                                }
                            }
                        }

                    });
                }
                mSingleDlInfo.remove(mInfo.path);
                mDlVideoInfo.remove(mInfo.path);
            }
        }
    }

    /**
     * Executes a plain GET and returns the body only for a 2xx response, otherwise null; the
     * caller must close the body it gets back.
     */
    private static ResponseBody buildGetResponseBody(String url) throws IOException {

        Request request = new Request.Builder().url(url).build();

        Response response = okHttpClient.newCall(request).execute();

        ResponseBody body = null;
        if (response.isSuccessful()) {
            body = response.body();
        }

        return body;
    }

    /**
     * A null observer throws at once, and adding the same observer twice has no effect.
     */
    public void addObserver(DownloadObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public synchronized void deleteObserver(DownloadObserver observer) {
        observers.remove(observer);
    }

    public synchronized void deleteObservers() {
        observers.clear();
    }

    /**
     * Observers run while the manager lock is held, which also blocks pending listener callbacks,
     * so slow observer work delays them.
     */
    public synchronized void notifyObservers(DownloadInfo info) {
        for (DownloadObserver observer : observers) {
            observer.updateDonloadInfo(info);
        }
    }

}
