/*
 * Hosts the news screen by inflating activity_main and placing one NewsFragment in content_frame.
 * It also keeps the online-users label so that other code can set its text through
 * setmOnlineUsersTV.
 */
package com.eltetix.ourstream.ui.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.eltetix.ourstream.R;
import com.eltetix.ourstream.ui.news.NewsFragment;

/**
 * The start: shows the online-users label above the news screen.
 */
public class MainActivity extends FragmentActivity {

    private TextView mOnlineUsersTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mOnlineUsersTV = findViewById(R.id.online_users_tv);
        // On recreation the FragmentManager restores the fragment from the saved state, so adding
        // it only when there is no saved state keeps a single NewsFragment in content_frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, NewsFragment.newInstance(0, false))
                    .commit();
        }
    }

    /**
     * Works only after onCreate has run, because mOnlineUsersTV is null until then.
     */
    public void setmOnlineUsersTV(String text) {
        mOnlineUsersTV.setText(text);
    }
}
