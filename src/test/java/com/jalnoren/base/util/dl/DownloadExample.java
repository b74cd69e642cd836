/*
 * Runs a real download of the URL in the url system property under Robolectric and prints
 * progress. The observer prints only when the state changes, while the listener prints every call
 * with its byte counts, and the final line shows the file and its size.
 */
package com.jalnoren.base.util.dl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 例子：像应用一样下载 -Durl 给出的文件，打印每个状态和结果
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/hello.txt
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /**
     * info.state is used as the index, so the entries must follow the manager's state numbers in
     * order.
     */
    private static final String[] STATES = {"UNDOWNLOAD", "DOWNLOADING", "PAUSEDOWNLOAD",
            "WAITINGDOWNLOAD", "DOWNLOADFAILED", "DOWNLOADED", "INSTALLED"};

    /**
     * -1 matches no state, so the first notification is printed.
     */
    private int lastState = -1;

    @Test
    public void download() throws InterruptedException {
        DownloadManager manager = DownloadManager.get();
        manager.addObserver(info -> {
            if (info.state != lastState) {
                lastState = info.state;
                System.out.println("observer: " + STATES[info.state]);
            }
        });
        DownloadInfo info = manager.getDownloadInfo(System.getProperty("url"), null);
        manager.singleDownload(info, i -> System.out.println(
                "listener: " + STATES[i.state] + " " + i.curSize + "/" + i.totalSize));
        // At most 600 polls of 100 ms, about a minute, ending early on success or failure; each
        // idle runs callbacks posted to the main looper.
        for (int i = 0; i < 600 && info.state != DownloadManager.STATE_DOWNLOADED
                && info.state != DownloadManager.STATE_DOWNLOADFAILED; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Delivers callbacks posted after the last poll.
        shadowOf(Looper.getMainLooper()).idle();
        // The finished file is path plus type; the bare path holds only the partial data.
        File file = new File(info.path + info.fileType);
        System.out.println("state: " + STATES[info.state] + ", file: " + file + ", size: " + file.length());
        // The manager from get() outlives this test, so its observers are removed here.
        manager.deleteObservers();
    }

}
