/*
 * Each test gets a fresh server and cleared static state on NewsFragment, sets the "last"
 * preference, launches MainActivity, and steps the looper with waitFor until the expected state
 * appears. newsList, offSet, easyAdapter and mSwipeRefreshLayout are static, so the tests read
 * them directly, and they must be reset between tests. Several tests edit server.news between
 * steps to make newer items appear or a liked item vanish.
 */
package com.eltetix.ourstream.ui.news;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetix.ourstream.R;
import com.eltetix.ourstream.ui.main.MainActivity;
import com.eltetix.ourstream.utils.RadioRestClient;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import me.leolin.shortcutbadger.ShortcutBadger;
import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the news screen as the app joins it (MainActivity, NewsFragment, NewsViewHolder,
 * RadioRestClient, Save) against the stubs/ server, whose news.tsv holds ids 1 to 12, 12 being
 * the only picture.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    private NewsServer server;
    /**
     * Kept so that a test can pause, stop and restart the same activity after open().
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // A new server per test rereads news.tsv, so ids removed in one test are back in the next.
        server = new NewsServer(new File("stubs/server"), 0);
        RadioRestClient.BASE_URL = server.url();
        // These statics outlive the activity; without the reset, the previous test's items and
        // paging offset would carry into this one.
        NewsFragment.newsList.clear();
        NewsFragment.offSet = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void openShowsFirstPageAndSavesNewestId() throws Exception {
        // With last = 12 every item is already seen. The first page is the ten newest, 12 down to
        // 3, and the newest id is expected in "last".
        open("12");
        assertEquals(ids(12, 3), shownIds());
        assertEquals(10, listView().getCount());
        assertEquals("12", preferences().getString("last", null));
    }

    @Test
    public void onlineUsersLabelShowsCount() throws Exception {
        open("12");
        TextView label = (TextView) controller.get().findViewById(R.id.online_users_tv);
        // The count comes from its own request, so the test waits for the label separately from
        // the list.
        waitFor(() -> label.length() > 0);
        // The server counts distinct mac_address values, so one app gives 1, followed by a fixed
        // word.
        assertEquals("1 متابع", label.getText().toString());
    }

    @Test
    public void bottomPullAppendsOlderPageUntilTheEnd() throws Exception {
        NewsFragment fragment = open("12");
        // Offset 10 of the twelve items, newest first, holds only ids 2 and 1, bringing the list
        // to 12.
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> NewsFragment.newsList.size() == 12 && !refreshing());
        assertEquals(ids(12, 1), shownIds());

        // Offset 12 yields an empty page with success 0; the list must stay 12 to 1 and the
        // spinner must stop.
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> !refreshing());
        assertEquals(ids(12, 1), shownIds());
    }

    @Test
    public void topPullPutsNewerNewsOnTop() throws Exception {
        // Without 11 and 12 the first page is 10 down to 1, and last is 10. Putting them back
        // after open() makes them newer than anything shown.
        String[] eleven = server.news.remove(11);
        String[] twelve = server.news.remove(12);
        NewsFragment fragment = open("10");
        server.news.put(11, eleven);
        server.news.put(12, twelve);
        // A top pull is expected to fetch the ids above the newest shown, put them above it, and
        // move last to 12.
        fragment.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> NewsFragment.newsList.size() > 10);
        assertEquals(ids(12, 1), shownIds());
        assertEquals("12", preferences().getString("last", null));
    }

    @Test
    public void topPullWithNothingNewerShowsToast() throws Exception {
        // Nothing is newer than 12, so the answer is empty; the test expects a toast and an
        // unchanged list.
        open("12").onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("لاتوجد أخبار لعرضها", ShadowToast.getTextOfLatestToast());
        assertEquals(ids(12, 3), shownIds());
    }

    @Test
    public void failedPagesClearSpinner() throws Exception {
        NewsFragment fragment = open("12");
        // A page that is not there: the server's 404, with no JSON.
        RadioRestClient.BASE_URL = server.url() + "missing/";
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Checked before any looper step, so onRefresh itself must turn the spinner on.
        assertTrue(refreshing());
        waitFor(() -> !refreshing());

        // Once the server is stopped, the request fails at the connection instead of with an HTTP
        // status.
        server.stop();
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertTrue(refreshing());
        waitFor(() -> !refreshing());
        assertEquals(ids(12, 3), shownIds());
    }

    @Test
    public void comingBackCancelsNotificationClearsBadgeAndAddsNewer() throws Exception {
        // Clears ShortcutBadger's static cached badger, so one chosen in an earlier test is not
        // reused with this application.
        Field badger = ShortcutBadger.class.getDeclaredField("mShortcutBadger");
        badger.setAccessible(true);
        badger.set(null, null);
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        String[] twelve = server.news.remove(12);
        // With 12 removed, the first page is 11 down to 2, ten items.
        open("11");
        controller.pause().stop();
        server.news.put(12, twelve);
        notifications.notify(0, new Notification());
        // Cleared so that index 0 below is the broadcast sent on coming back, not one from the
        // first start.
        shadowOf(application).clearBroadcastIntents();

        controller.restart();
        // 11 is the ten items already shown plus the returning 12.
        waitFor(() -> NewsFragment.newsList.size() == 11);
        assertEquals(ids(12, 2), shownIds());
        assertEquals(0, shadowOf(notifications).size());
        Intent badge = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        open("12");
        // The click is expected to send likeNews.php with like = 1; the server adds this client's
        // mac and answers like_count "1".
        row(0).findViewById(R.id.news_like_iv).performClick();
        waitFor(() -> NewsFragment.newsList.get(0).isLiked());
        // Bound again from the list, because the first view was built before the answer changed
        // the item.
        View row = row(0);
        TextView count = (TextView) row.findViewById(R.id.like_count_tv);
        assertEquals("1", count.getText().toString());
        assertEquals(controller.get().getResources().getColor(R.color.colorPrimary), count.getCurrentTextColor());
        assertEquals(R.drawable.ic_action_liked, shadowOf(row.findViewById(R.id.news_like_iv).getBackground()).getCreatedFromResId());

        row.findViewById(R.id.news_like_iv).performClick();
        waitFor(() -> !NewsFragment.newsList.get(0).isLiked());
        assertEquals("0", NewsFragment.newsList.get(0).getLike());
    }

    @Test
    public void refusedLikeChangesNothing() throws Exception {
        open("12");
        // Removing the item makes likeNews.php answer success 0 for it.
        server.news.remove(12);
        ImageView icon = (ImageView) row(0).findViewById(R.id.news_like_iv);
        icon.performClick();
        // Nothing is to change, so the answer gets a fixed time to arrive.
        waitFor(() -> false, 10);
        // After a refused like, the icon must be enabled again, and neither the state nor the
        // count may change.
        assertTrue(icon.isEnabled());
        assertFalse(NewsFragment.newsList.get(0).isLiked());
        assertEquals("0", NewsFragment.newsList.get(0).getLike());
    }

    @Test
    public void rowsShowTextAndPicture() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed so that the shown time must come from converting the
        // server's time, not from the raw value. The setting is JVM-wide, so finally puts it back.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        try {
            open("12");
            // Row 1 is item 11, a text item with a title colour.
            View text = row(1);
            TextView title = (TextView) text.findViewById(R.id.news_type_tv);
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals(Color.parseColor("#00695C"), title.getCurrentTextColor());
            assertEquals(View.GONE, text.findViewById(R.id.news_image_iv).getVisibility());
            // Exactly one URL span: the link in the item's text is expected to be made clickable.
            assertEquals(1, ((TextView) text.findViewById(R.id.news_text_tv)).getUrls().length);
            // 03:30 in EET, at today's offsets of both zones: 12:30 PM in December, 10:30 AM in July.
            ZonedDateTime eet = ZonedDateTime.of(LocalDate.now(ZoneId.of("EET")), LocalTime.of(3, 30), ZoneId.of("EET"));
            assertEquals(eet.withZoneSameInstant(ZoneId.of("Australia/Sydney"))
                            .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)),
                    ((TextView) text.findViewById(R.id.time_tv)).getText().toString());

            View image = row(0);
            ImageView picture = (ImageView) image.findViewById(R.id.news_image_iv);
            assertEquals(View.GONE, image.findViewById(R.id.news_type_tv).getVisibility());
            // The tag is set only once the picture is saved, so the test waits for it and reads
            // the file's Uri from it.
            waitFor(() -> picture.getTag() != null);
            Uri saved = (Uri) picture.getTag();
            assertEquals("sunrise.png", saved.getLastPathSegment());
            assertTrue(new File(saved.getPath()).length() > 0);
            // Clicking is expected to open that same saved Uri with ACTION_VIEW.
            picture.performClick();
            Intent view = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(saved, view.getData());

            // Recycled for another picture, the row opens nothing until that one is saved.
            NewsFragment.newsList.add(0, new News(13, "", "", true, "images/other.png", "", "", "", false, "0", "0"));
            // Passing the old row as convertView makes the adapter rebind the same view objects,
            // which is why picture can still be checked.
            NewsFragment.easyAdapter.getView(0, image, listView());
            assertNull(picture.getTag());
            assertFalse(picture.isEnabled());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void screenShotIsTheSizeOfTheView() throws Exception {
        NewsFragment fragment = open("12");
        fragment.takeScreenShot();
        waitFor(() -> fragment.getBitmap() != null);
        View view = fragment.getView();
        // A zero-sized layout would make the size checks pass trivially.
        assertTrue(view.getWidth() > 0);
        assertEquals(view.getWidth(), fragment.getBitmap().getWidth());
        assertEquals(view.getHeight(), fragment.getBitmap().getHeight());
    }

    /** Opens the app for a reader who has seen the news up to the given id, and waits for the first page. */
    private NewsFragment open(String last) throws InterruptedException {
        // commit() writes synchronously, so the value is in place before the activity starts.
        preferences().edit().putString("last", last).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Callers start from a settled first page: items are present and no refresh is running.
        waitFor(() -> !NewsFragment.newsList.isEmpty() && !refreshing());
        return (NewsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The preferences file in which the tests expect the app to keep "last".
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("radio", Context.MODE_PRIVATE);
    }

    private static boolean refreshing() {
        return NewsFragment.mSwipeRefreshLayout.isRefreshing();
    }

    private ListView listView() {
        return (ListView) controller.get().findViewById(R.id.news_list);
    }

    /** The row at that position, bound by the fragment's adapter. */
    private View row(int position) {
        return NewsFragment.easyAdapter.getView(position, null, listView());
    }

    private static List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<>();
        for (News news : NewsFragment.newsList) {
            ids.add(news.getId());
        }
        return ids;
    }

    /**
     * Newest first, both ends included: ids(12, 3) gives 12, 11, ..., 3, ten ids.
     */
    private static List<Integer> ids(int newest, int oldest) {
        List<Integer> ids = new ArrayList<>();
        for (int id = newest; id >= oldest; id--) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * A timeout ends in a failed assertion here, so a test never goes on from an unsettled state.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 150);
        assertTrue(done.getAsBoolean());
    }

    /** Lets the main looper and the requests in flight run, for at most that many steps. */
    private static void waitFor(BooleanSupplier done, int steps) throws InterruptedException {
        // Each step sleeps 30 ms for the HTTP threads, then runs the paused main looper 100 ms
        // ahead so that their callbacks are delivered.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
