/*
 * Starts the stubs/ server on a free port and points RadioRestClient at it before launching
 * MainActivity. It then steps the looper until the label is filled and no refresh is running. Each
 * row is rebuilt through the fragment's static adapter and printed, and the fragment's own
 * screenshot is saved once it is ready.
 */
package com.eltetix.ourstream;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetix.ourstream.ui.main.MainActivity;
import com.eltetix.ourstream.ui.news.News;
import com.eltetix.ourstream.ui.news.NewsFragment;
import com.eltetix.ourstream.utils.RadioRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host that launches MainActivity, as Android would, against the
 * stubs/ server. It prints what the news screen shows and writes target/news-screen.png through
 * NewsFragment's own takeScreenShot() and getBitmap(). Not part of the suite: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports it; BASE_URL must be set
        // from it before the activity sends its first request.
        NewsServer server = new NewsServer(new File("stubs/server"), 0);
        RadioRestClient.BASE_URL = server.url();
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // added and its requests start here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = (TextView) activity.findViewById(R.id.online_users_tv);
        ListView list = (ListView) activity.findViewById(R.id.news_list);
        // Runs at least 20 steps, then goes on while the label is empty or a refresh is still
        // running. It stops at 150 steps, so a server that never answers can't hang the run.
        for (int i = 0; i < 20 || (i < 150 && (label.length() == 0 || NewsFragment.mSwipeRefreshLayout.isRefreshing())); i++) {
            step();
        }

        System.out.println(label.getText());
        for (int position = 0; position < list.getCount(); position++) {
            News news = NewsFragment.newsList.get(position);
            View row = NewsFragment.easyAdapter.getView(position, null, list);
            // Picture rows hide their title, so the full image address is printed in its place.
            System.out.println((news.isImage() ? RadioRestClient.getImageAbsoluteUrl(news.getImageFile()) : text(row, R.id.news_type_tv))
                    + " | " + text(row, R.id.news_text_tv) + " | " + text(row, R.id.date_tv) + " " + text(row, R.id.time_tv)
                    + " | likes " + text(row, R.id.like_count_tv) + " | views " + text(row, R.id.see_count_tv));
        }

        NewsFragment fragment = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.takeScreenShot();
        // Steps until the bitmap exists or 150 steps pass. The extra step after the loop gives
        // pending looper work one more turn before the bitmap is read.
        for (int i = 0; i < 150 && fragment.getBitmap() == null; i++) {
            step();
        }
        step();
        File png = new File("target/news-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            fragment.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The 30 ms of real sleep lets the HTTP client's threads answer. idleFor then advances the
     * paused main looper by 100 ms so that their queued callbacks run.
     */
    private static void step() throws InterruptedException {
        Thread.sleep(30);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
