/*
 * Drives the shared DownloadManager against a local MockWebServer under Robolectric, checking
 * files on disk, the states pushed to observers and the states handed to listeners. Listener calls
 * are expected on the main looper, which the test thread drives itself, so every wait goes through
 * waitUntil. Because the manager outlives each test, tearDown pauses all downloads, drops
 * observers and stops the server.
 */
package com.jalnoren.base.util.dl;

import static com.jalnoren.base.util.dl.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalnoren.base.util.App;
import com.jalnoren.base.util.Const;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Robolectric supplies App, the shadow package manager and the main looper these tests idle by
 * hand.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Responses are served in enqueue order to paths built by url().
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The same manager is shared by every test, so whatever a test starts must be stopped in
     * tearDown.
     */
    private final DownloadManager manager = DownloadManager.get();
    /** 观察者收到的状态 **/
    private final List<Integer> seen = new CopyOnWriteArrayList<>();
    private final DownloadObserver observer = info -> seen.add(info.state);
    /** 监听者在主线程收到的状态，不在主线程时记为-1 **/
    private final List<Integer> told = new ArrayList<>();
    private final DownloadListener listener =
            info -> told.add(Looper.myLooper() == Looper.getMainLooper() ? info.state : -1);

    @After
    public void tearDown() throws IOException {
        // removeAll and removeAllVideo pause regular and video downloads, as the pause tests show;
        // observers go next so later tests' lists receive none of these callbacks.
        manager.removeAll();
        manager.removeAllVideo();
        manager.deleteObservers();
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Zero bytes sent 1024 at a time every 100 ms, so 8192 bytes take about 0.8 s, leaving room to
     * pause midway.
     */
    private static MockResponse slowBody(int size) {
        return new MockResponse().setBody(new Buffer().write(new byte[size]))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS);
    }

    /** 让主线程处理回调，直到done成立 **/
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, roughly 10 s, each idling the main looper so listener calls
        // posted meanwhile run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Holding the manager's monitor keeps code synchronized on it out while a last idle
        // delivers calls posted just as the condition turned true.
        synchronized (manager) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadTellsListenerOnMainThreadAndObservers() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        manager.addObserver(observer);
        DownloadInfo info = manager.getDownloadInfo(url("/dir/a.txt"), null);
        manager.singleDownload(info, listener);
        waitUntil(() -> info.state == STATE_DOWNLOADED);
        // Deduplicated in first-seen order because an observer may hear DOWNLOADING many times.
        assertEquals(Arrays.asList(STATE_WAITINGDOWNLOAD, STATE_DOWNLOADING, STATE_DOWNLOADED),
                new ArrayList<>(new LinkedHashSet<>(seen)));
        // The listener hears WAITING first, DOWNLOADED last, and only on the main thread.
        assertEquals(STATE_WAITINGDOWNLOAD, (int) told.get(0));
        assertEquals(STATE_DOWNLOADED, (int) told.get(told.size() - 1));
        assertFalse(told.contains(-1));
        // Finished data sits at path plus type; the bare path, used for the partial file, is gone.
        assertEquals("hello", read(new File(info.path + info.fileType)));
        assertFalse(new File(info.path).exists());

        // 没有Content-Length时读完即下载成功
        server.enqueue(new MockResponse().setChunkedBody("chunked", 3));
        DownloadInfo chunked = manager.getDownloadInfo(url("/dir/b.txt"), null);
        manager.singleDownload(chunked, listener);
        // Seven bytes in chunks of 3, 3 and 1 still end as one file.
        waitUntil(() -> chunked.state == STATE_DOWNLOADED);
        assertEquals(STATE_DOWNLOADED, (int) told.get(told.size() - 1));
        assertEquals("chunked", read(new File(chunked.path + chunked.fileType)));
    }

    @Test
    public void oneCallDownloadNamesTheFileWithItsTypeInTheTypeFolder() throws Exception {
        server.enqueue(new MockResponse().setBody("zip"));
        // The type goes bare in the last argument, and the file is named.zip directly in
        // SELF_PATH.
        manager.singleDownload(url("/b.zip"), null, "named", "zip");
        File zip = new File(Const.SELF_PATH, "named.zip");
        // This overload returns nothing to poll, so the wait is on the file.
        waitUntil(zip::exists);
        assertEquals("zip", read(zip));
        server.enqueue(new MockResponse().setBody("txt"));
        // Here the type comes with its dot as the second argument, giving typed.txt in the same
        // folder.
        manager.singleDownload(url("/b.txt"), ".txt", "typed", null);
        File txt = new File(Const.SELF_PATH, "typed.txt");
        waitUntil(txt::exists);
        assertEquals("txt", read(txt));
    }

    @Test
    public void resumeAsksForTheRestAndAppendsIt() throws Exception {
        String url = url("/c.bin");
        // A 4-byte part written at the bare path before the info is built, which is where curSize
        // comes from.
        Files.write(new File(manager.getDownloadInfo(url, null).path).toPath(), "part".getBytes());
        server.enqueue(new MockResponse().setResponseCode(206).setBody("-rest"));
        DownloadInfo info = manager.getDownloadInfo(url, null);
        assertEquals(4, info.curSize);
        manager.singleDownload(info);
        waitUntil(() -> info.state == STATE_DOWNLOADED);
        // curSize 4 becomes Range bytes=4-, and the 206 body is appended: part plus -rest.
        assertEquals("bytes=4-", server.takeRequest().getHeader("RANGE"));
        assertEquals("part-rest", read(new File(info.path + info.fileType)));

        // 服务器不支持断点续传，返回整个文件
        String whole = url("/c2.bin");
        Files.write(new File(manager.getDownloadInfo(whole, null).path).toPath(), "part".getBytes());
        // A plain 200 reply replaces the part, so the file reads whole, not partwhole.
        server.enqueue(new MockResponse().setBody("whole"));
        DownloadInfo full = manager.getDownloadInfo(whole, null);
        manager.singleDownload(full);
        waitUntil(() -> full.state == STATE_DOWNLOADED);
        assertEquals("whole", read(new File(full.path + full.fileType)));
    }

    @Test
    public void pauseStopsKeepsThePartAndStartsAgain() throws Exception {
        server.enqueue(slowBody(8192));
        manager.addObserver(observer);
        DownloadInfo info = manager.getDownloadInfo(url("/d.bin"), null);
        manager.singleDownload(info, listener);
        // Cancels after some bytes arrive, while the 8192 throttled bytes still need about 0.8 s.
        waitUntil(() -> info.curSize > 0);
        manager.cancel(info, listener);
        // cancel和下载线程各告诉监听者一次
        waitUntil(() -> Collections.frequency(told, STATE_PAUSEDOWNLOAD) == 2);
        assertEquals(STATE_PAUSEDOWNLOAD, (int) seen.get(seen.size() - 1));
        // The part on disk is exactly curSize bytes, so a later request can resume from it.
        assertEquals(info.curSize, new File(info.path).length());
        assertTrue(info.curSize < 8192);

        // The remainder is a 206 of 8192 minus curSize, e.g. 5120 after a 3072-byte part, so the
        // joined file must be 8192.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(new byte[8192 - (int) info.curSize])));
        DownloadInfo again = manager.getDownloadInfo(info.url, null);
        manager.singleDownload(again);
        waitUntil(() -> again.state == STATE_DOWNLOADED);
        assertEquals(8192, new File(again.path + again.fileType).length());

        server.enqueue(slowBody(8192));
        server.enqueue(slowBody(8192));
        DownloadInfo first = manager.getDownloadInfo(url("/e1.bin"), null);
        DownloadInfo second = manager.getDownloadInfo(url("/e2.bin"), null);
        manager.singleDownload(first, listener);
        manager.singleDownload(second, listener);
        waitUntil(() -> first.curSize > 0 && second.curSize > 0);
        // Each paused download tells the listener once more, taking the PAUSE count from 2 to 4.
        manager.removeAll();
        waitUntil(() -> Collections.frequency(told, STATE_PAUSEDOWNLOAD) == 4);
        assertTrue(first.curSize < 8192 && second.curSize < 8192);
    }

    @Test
    public void videoLandsInTheVideoFolderAndPausesWithRemoveAllVideo() throws Exception {
        server.enqueue(new MockResponse().setBody("mv"));
        // Videos are named by the given id, not the URL, and land in MP4_PATH.
        DownloadInfo info = manager.getIqyMvInfo(url("/v.mp4"), "iqy1");
        manager.downloadVideo(info);
        waitUntil(() -> info.state == STATE_DOWNLOADED);
        assertEquals("mv", read(new File(Const.MP4_PATH, "iqy1.mp4")));

        server.enqueue(slowBody(8192));
        manager.addObserver(observer);
        DownloadInfo slow = manager.getIqyMvInfo(url("/w.mp4"), "iqy2");
        manager.downloadVideo(slow);
        waitUntil(() -> slow.curSize > 0);
        // Pauses the running video before its 8192 bytes finish.
        manager.removeAllVideo();
        waitUntil(() -> seen.contains(STATE_PAUSEDOWNLOAD));
        assertTrue(slow.curSize < 8192);
    }

    @Test
    public void stateOfAFileFollowsItsTypeFileAndDownload() throws Exception {
        DownloadInfo info = manager.getDownloadInfo(url("/s/f.txt"), null);
        // The folder follows the URL's extension: mp4 and apk have their own, others share
        // SELF_PATH; the path keeps only the last segment's name.
        assertEquals(Const.SELF_PATH + "/f", info.path);
        assertEquals(Const.MP4_PATH + "/f", manager.getDownloadInfo(url("/f.mp4"), null).path);
        assertEquals(Const.APK_PATH + "/f", manager.getDownloadInfo(url("/f.apk"), null).path);
        assertEquals(STATE_UNDOWNLOAD, info.state);
        Files.write(new File(info.path + ".txt").toPath(), "x".getBytes());
        // A file at path plus type makes a fresh info read DOWNLOADED with no download run.
        assertEquals(STATE_DOWNLOADED, manager.getDownloadInfo(info.url, null).state);

        // 服务器不应答，下载一直在进行
        DownloadInfo running = manager.getDownloadInfo(url("/g.txt"), null);
        manager.singleDownload(running);
        // While a download runs, getDownloadInfo returns that same object instead of a new one.
        assertSame(running, manager.getDownloadInfo(running.url, null));

        List<String> types = new ArrayList<>();
        for (String type : new String[]{"zip", "mp4", "apk", "jpg", "png", "gif", "txt"}) {
            types.add(getFileType(type));
        }
        // Dots the six listed types and gives null for txt.
        assertEquals(Arrays.asList(".zip", ".mp4", ".apk", ".jpg", ".png", ".gif", null), types);
    }

    @Test
    public void apkProgressGoesFromZeroToInstalled() throws Exception {
        String url = url("/h.apk");
        assertEquals("0", manager.getApkDlProgress(url, "com.h"));
        server.enqueue(slowBody(4096));
        DownloadInfo info = manager.getApkInfo(url, "com.h");
        manager.singleDownload(info);
        waitUntil(() -> info.curSize > 0);
        int percent = Integer.parseInt(manager.getApkDlProgress(url, "com.h"));
        // Mid-download progress is a percentage strictly between 0 and 100.
        assertTrue(percent > 0 && percent < 100);
        waitUntil(() -> info.state == STATE_DOWNLOADED);
        assertEquals("100", manager.getApkDlProgress(url, "com.h"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.h";
        installed.versionCode = 7;
        // Once com.h shows as installed, progress reads 200 and getApkInfo carries versionCode 7.
        shadowOf(App.get().getPackageManager()).installPackage(installed);
        assertEquals("200", manager.getApkDlProgress(url, "com.h"));
        assertEquals(7, manager.getApkInfo(url, "com.h").versionCode);
    }

    @Test
    public void failedDownloadIsToldAndFreesItsPath() throws Exception {
        manager.addObserver(observer);
        server.enqueue(new MockResponse().setResponseCode(404));
        for (String url : new String[]{url("/i.txt"), "http://127.0.0.1:1/j.txt"}) {
            DownloadInfo info = manager.getDownloadInfo(url, null);
            manager.singleDownload(info, listener);
            // A failed download frees its URL, so a new info object marks the end of failure
            // handling.
            waitUntil(() -> manager.getDownloadInfo(url, null) != info);
            assertEquals(STATE_DOWNLOADFAILED, info.state);
            assertEquals(STATE_DOWNLOADFAILED, (int) told.get(told.size() - 1));
            assertEquals(STATE_DOWNLOADFAILED, (int) seen.get(seen.size() - 1));
        }
        server.enqueue(new MockResponse().setBody("ok"));
        // The failed URL downloads again once the server answers.
        DownloadInfo retry = manager.getDownloadInfo(url("/i.txt"), null);
        manager.singleDownload(retry);
        waitUntil(() -> retry.state == STATE_DOWNLOADED);
    }

    @Test
    public void deletedObserversHearNothing() {
        List<Integer> other = new ArrayList<>();
        DownloadObserver second = info -> other.add(info.state);
        manager.addObserver(observer);
        // Adding second twice still gives one call per change, as other ends with one entry.
        manager.addObserver(second);
        manager.addObserver(second);
        manager.deleteObserver(observer);
        // 服务器不应答，只有WAITING的通知
        manager.singleDownload(manager.getDownloadInfo(url("/k.txt"), null));
        assertEquals(Collections.emptyList(), seen);
        assertEquals(Collections.singletonList(STATE_WAITINGDOWNLOAD), other);
        manager.deleteObservers();
        manager.singleDownload(manager.getDownloadInfo(url("/l.txt"), null));
        // After deleteObservers the WAITING of l.txt reaches no one.
        assertEquals(1, other.size());
        assertThrows(NullPointerException.class, () -> manager.addObserver(null));
    }

    interface Echo {
        @GET
        retrofit2.Call<Map<String, Object>> get(@Url String url);
    }

    @Test
    public void apiManagerDecodesJsonWithOneCachedClient() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"base\"}"));
        Retrofit retrofit = ApiManager.get();
        assertSame(retrofit, ApiManager.get());
        assertEquals("base", retrofit.create(Echo.class).get(url("/api")).execute().body().get("name"));
        // Its OkHttp client caches under cacheDir/HttpCache.
        assertEquals(new File(App.get().getCacheDir(), "HttpCache"),
                ((OkHttpClient) retrofit.callFactory()).cache().directory());
    }

}
