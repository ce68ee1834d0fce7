/*
 * Shows a paged list of news items fetched from the server, with each request keyed by the
 * device's Wi-Fi MAC address, and lets the user like items. The static newsList backs the
 * EasyAdapter. fetchNews appends older pages using the static offSet, while fetchNewNews (run on
 * every onStart) and fetchNews1 (run on a pull from the top) insert items newer than the id stored
 * under "last" at the front of the list. Each RadioRestClient callback updates the list, calls
 * notifyDataSetChanged and stops the SwipyRefreshLayout spinner. The like listener handed to every
 * view holder posts a toggle and flips the item's state once the server confirms it.
 */
package com.eltetix.ourstream.ui.news;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.eltetix.ourstream.R;
import com.eltetix.ourstream.ui.main.MainActivity;
import com.eltetix.ourstream.utils.RadioRestClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ribot.easyadapter.EasyAdapter;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class NewsFragment extends Fragment implements ScreenShotable, SwipyRefreshLayout.OnRefreshListener {

    public static final String CLOSE = "Close";

    /**
     * Server offset for the next older page. It grows by 10 after each non-empty page and, being
     * static like newsList, carries over to later instances of this fragment in the same process.
     */
    public static int offSet = 0;
    /**
     * Static, so the latest newInstance call sets it for every instance.
     */
    public static boolean fromNotification = false;
    /**
     * Static and reassigned by each onCreateView. Callbacks read it when they run, so they act on
     * the most recently created layout.
     */
    public static SwipyRefreshLayout mSwipeRefreshLayout;

    private View containerView;
    /**
     * Layout resource id taken from the arguments in onCreate.
     */
    protected int res;
    /**
     * Latest screenshot; null until the first posted draw in takeScreenShot has run.
     */
    private Bitmap bitmap;
    /**
     * Shared by every instance and the adapter: older pages go on the end, newer items go in at
     * index 0.
     */
    public static List<News> newsList = new ArrayList<>();
    /**
     * Rebuilt in each onCreateView over the same static newsList, so items loaded earlier
     * reappear.
     */
    public static EasyAdapter easyAdapter;
    private ListView listView;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Per instance: true until fetchNews receives its first non-empty page, which triggers the
     * one-time scroll and the first save of "last".
     */
    private boolean isFirst = true;

    /**
     * The resource id travels in the arguments under the key Integer.class.getName(), which
     * onCreate reads back. fromNotification goes into the static field instead of the bundle.
     */
    public static NewsFragment newInstance(int resId, boolean fromNotification) {
        NewsFragment contentFragment = new NewsFragment();
        Bundle bundle = new Bundle();
        NewsFragment.fromNotification = fromNotification;
        bundle.putInt(Integer.class.getName(), resId);
        contentFragment.setArguments(bundle);
        return contentFragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This container is the view takeScreenShot measures and draws.
        containerView = view.findViewById(R.id.container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment was created with arguments, as newInstance
        // does; without them this line throws.
        res = getArguments().getInt(Integer.class.getName());
        // The "radio" preferences hold "last", the id that the newer-items requests send as
        // news_id.
        sharedPreferences = getContext().getSharedPreferences("radio", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        // The listener given here is what NewsViewHolder later looks up with getListener when its
        // like icon is tapped.
        easyAdapter = new EasyAdapter<News>(getActivity(), NewsViewHolder.class, newsList, mNewsHolderListener);

        listView = rootView.findViewById(R.id.news_list);
        listView.setAdapter(easyAdapter);


        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first page load until after onCreateView returns, by way of the
        // layout's message queue, so the spinner it starts belongs to the attached layout.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                fetchNews();
            }
        });

        // Fetches the online count on every view creation, independently of the news requests.
        getOnlineUsersTask();

        return rootView;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // BOTTOM loads the next older page at offSet; TOP asks for items newer than the stored
        // "last" id.
        if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
            fetchNews();
        } else if (direction == SwipyRefreshLayoutDirection.TOP) {
            fetchNews1();

        }
    }

    /**
     * Posts the MAC (still "" if reading it throws) to getUsersCount.php. When success is 1 it
     * shows the count plus a fixed suffix in MainActivity's online-users text. The cast requires
     * the host activity to be MainActivity, and any exception is swallowed.
     */
    private void getOnlineUsersTask() {
        String mac = "";
        try {
            WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception ignored) {

        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("mac_address", "" + mac);

        RadioRestClient.post("getUsersCount.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A missing key throws and is caught below, leaving the text unchanged.
                    int success = response.getInt("success");
                    if (success == 1) {
                        ((MainActivity) NewsFragment.this.getActivity())
                                .setmOnlineUsersTV(response.getInt("count") + " متابع");
                    }

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed count request changes nothing on screen.
                super.onFailure(statusCode, headers, responseString, throwable);
            }

        });
    }

    @Override
    public void takeScreenShot() {
        // The bitmap is assigned once the posted draw has run, so getBitmap never returns it
        // blank. A view not laid out yet, of zero size, gives no new bitmap.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Both sizes must be nonzero because Bitmap.createBitmap rejects a zero width or
                // height.
                if (containerView.getWidth() == 0 || containerView.getHeight() == 0) {
                    return;
                }
                final Bitmap bitmap = Bitmap.createBitmap(containerView.getWidth(),
                        containerView.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                // The bitmap is allocated on the worker thread, but drawing the view is posted to
                // the main looper, since views are drawn on the UI thread.
                Handler draw = new Handler(Looper.getMainLooper());
                draw.post(new Runnable() {
                    @Override
                    public void run() {
                        containerView.draw(canvas);
                        NewsFragment.this.bitmap = bitmap;
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Loads the page at offSet from getNews.php and appends it to newsList. It needs the
     * activity's Wi-Fi MAC; without it no request is sent. Repeated bottom pulls walk back through
     * pages 0, 10, 20 and so on.
     */
    private void fetchNews() {
        // The spinner is turned back off in onFinish, whatever the answer, and on a MAC error.
        mSwipeRefreshLayout.setRefreshing(true);

        String mac = "";
        try {
            WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception ignored) {
            // A failed MAC read stops the spinner, shows a toast and sends nothing.
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), "لم نتمكن من جلب عنوان الإتصال الخاص بك", Toast.LENGTH_LONG).show();
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("mac_address", mac);
        // The first call sends 0, the next 10, then 20, as offSet only moves after a non-empty
        // page.
        requestParams.put("offset", offSet);

        RadioRestClient.post("getNews.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A missing or non-array "message" throws here; the catch swallows it and the
                    // spinner still stops below.
                    JSONArray newsArray = response.getJSONArray("message");
                    int len = newsArray.length();
                    // Both must hold. An empty page leaves offSet alone, so the next bottom pull
                    // asks for the same offset again.
                    if ((response.getInt("success") == 1) && (len > 0)) {

                        for (int i = 0; i < len; i++) {
                            JSONObject newsObj = newsArray.getJSONObject(i);
                            News news = new News(
                                    newsObj.getInt("news_id"),
                                    newsObj.getString("news_title"),
                                    newsObj.getString("news_title_color"),
                                    isImage(newsObj.getString("news_image_path")),
                                    newsObj.getString("news_image_path"),
                                    newsObj.getString("news_text"),
                                    newsObj.getString("news_date"),
                                    newsObj.getString("news_time"),
                                    isLikes(newsObj.getInt("is_likeed")),
                                    newsObj.getString("news_like"),
                                    newsObj.getString("news_see"));

                            newsList.add(news);
                        }

                        easyAdapter.notifyDataSetChanged();
                        // The step is 10 whatever len was: a page of 7 items still moves offSet
                        // from 0 to 10.
                        offSet += 10;

                        if (isFirst) {
                            // On the first page only, the list scrolls to its last item.
                            listView.smoothScrollToPosition(newsList.size() - 1);
                            isFirst = false;
                            // Pages come newest first, so the top item holds the newest id, the
                            // reference point for the newer-items requests.
                            editor.putString("last", "" + newsList.get(0).getId());
                            // commit writes synchronously, so a pull from the top right after sees
                            // the new value.
                            editor.commit();
                        }
                    }
                } catch (Exception ignored) {
                }
                // Reached after parsing, even when parsing threw, so the spinner never stays on
                // after a reply.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both give false.
     */
    private boolean isImage(String path) {
        return (!TextUtils.isEmpty(path));
    }

    /**
     * Any value other than 1, including 0 or 2, gives false.
     */
    private boolean isLikes(int value) {
        return value == 1;
    }

    /**
     * Run from onStart. Sends the stored "last" id (or "0" if none is stored) to getNews1.php and
     * puts each returned item at the top. It never starts the spinner, and it shows nothing when
     * there are no items.
     */
    private void fetchNewNews() {

        String mac = "";
        try {
            WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception ignored) {
            // No MAC means no request; only a toast is shown.
            Toast.makeText(getContext(), "لم نتمكن من جلب عنوان الإتصال الخاص بك", Toast.LENGTH_LONG).show();
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("mac_address", mac);
        // Defaults to "0" when nothing has been stored yet.
        requestParams.put("news_id", sharedPreferences.getString("last", "0"));

        RadioRestClient.post("getNews1.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray newsArray = response.getJSONArray("message");
                    int len = newsArray.length();
                    if ((response.getInt("success") == 1) && (len > 0)) {

                        for (int i = 0; i < len; i++) {
                            JSONObject newsObj = newsArray.getJSONObject(i);
                            News news = new News(
                                    newsObj.getInt("news_id"),
                                    newsObj.getString("news_title"),
                                    newsObj.getString("news_title_color"),
                                    isImage(newsObj.getString("news_image_path")),
                                    newsObj.getString("news_image_path"),
                                    newsObj.getString("news_text"),
                                    newsObj.getString("news_date"),
                                    newsObj.getString("news_time"),
                                    isLikes(newsObj.getInt("is_likeed")),
                                    newsObj.getString("news_like"),
                                    newsObj.getString("news_see"));

                            // Inserting each item at 0 reverses the array: ids 11, 12, 13 end up
                            // as 13, 12, 11 at the top of the list.
                            newsList.add(0, news);
                            // Rewritten for every item, so "last" ends as the id of the array's
                            // final element (13 in the example above).
                            editor.putString("last", "" + newsObj.getInt("news_id"));
                            editor.commit();
                        }

                        easyAdapter.notifyDataSetChanged();
                        // Scrolls up so the newly inserted items are visible.
                        listView.smoothScrollToPosition(0);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Stops the spinner whatever the outcome, in case a refresh was already showing.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The pull-from-top handler. It sends the stored "last" id (or "1" if none is stored) to
     * getNews1.php, puts each returned item at index 0 and moves "last" forward. Unlike
     * fetchNewNews, it shows a toast when nothing comes back.
     */
    private void fetchNews1() {

        String mac = "";
        try {
            WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception ignored) {
            // Stops the spinner that the pull started, shows a toast and sends nothing.
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), "لم نتمكن من جلب عنوان الإتصال الخاص بك", Toast.LENGTH_LONG).show();
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("mac_address", mac);
        requestParams.put("news_id", sharedPreferences.getString("last", "1"));

        RadioRestClient.post("getNews1.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray newsArray = response.getJSONArray("message");
                    int len = newsArray.length();
                    if ((response.getInt("success") == 1) && (len > 0)) {

                        for (int i = 0; i < len; i++) {
                            JSONObject newsObj = newsArray.getJSONObject(i);
                            News news = new News(
                                    newsObj.getInt("news_id"),
                                    newsObj.getString("news_title"),
                                    newsObj.getString("news_title_color"),
                                    isImage(newsObj.getString("news_image_path")),
                                    newsObj.getString("news_image_path"),
                                    newsObj.getString("news_text"),
                                    newsObj.getString("news_date"),
                                    newsObj.getString("news_time"),
                                    isLikes(newsObj.getInt("is_likeed")),
                                    newsObj.getString("news_like"),
                                    newsObj.getString("news_see"));

                            newsList.add(0, news);
                            // The id is stored as the server's string here rather than through
                            // getInt; "last" again ends at the array's final element.
                            editor.putString("last", "" + newsObj.getString("news_id"));
                            editor.commit();
                        }

                        easyAdapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(0);
                    } else {
                        // Shown when success is not 1 or the array is empty. A missing "message"
                        // throws before reaching this and shows nothing.
                        Toast.makeText(getContext(), "لاتوجد أخبار لعرضها", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends the refresh started by the pull, whether the request succeeded or failed.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Passed to every row through the adapter. It posts the item's id, the requested state and the
     * MAC to likeNews.php, and it keeps the icon disabled while that request is in flight.
     */
    private NewsViewHolder.LikeListener mNewsHolderListener = new NewsViewHolder.LikeListener() {

        @Override
        public void onImageViewClicked(final News news, final ImageView newsLike) {
            String mac;

            try {
                WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                mac = info.getMacAddress();
            } catch (Exception ignored) {
                // Without a MAC the tap is dropped silently.
                return;
            }

            RequestParams requestParams = new RequestParams();
            requestParams.put("news_id", "" + news.getId());
            // The request asks for the opposite of the current state: a liked item sends "0", an
            // unliked one sends "1".
            if (news.isLiked()) {
                requestParams.put("like", "0");
            } else {
                requestParams.put("like", "1");
            }
            requestParams.put("mac_address", mac);

            RadioRestClient.post("likeNews.php", requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    // Disabling the icon for the whole request stops a second tap from sending a
                    // duplicate toggle. onFinish re-enables it whatever the outcome.
                    newsLike.setEnabled(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int success = response.getInt("success");
                        if (success == 1) {
                            // Local state changes only after the server reports success 1. The
                            // count is replaced by the server's like_count rather than adjusted
                            // locally.
                            news.setIsLiked(!news.isLiked());
                            news.setLike(response.getString("like_count"));
                            // Rebinds the rows so the icon and count color reflect the new state.
                            easyAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    newsLike.setEnabled(true);
                }
            });
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Every time the fragment starts, it cancels notification id 0, clears the launcher badge
        // and then checks for newer items.
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        ShortcutBadger.with(getContext()).remove();
        fetchNewNews();
    }
}
