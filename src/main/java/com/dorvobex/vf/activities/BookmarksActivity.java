/*
 * Hosts two bookmark tabs, one for ships and one for views, switched by two buttons. Each button
 * marks itself selected, shows its own subtitle and swaps the fragment in the content container.
 * Only one fragment is attached at a time: showFragment adds a fragment under its tag the first
 * time, reattaches it later and detaches the previously active one. The active tab name is static,
 * so a new instance of this activity reopens the tab last shown in the same process, and
 * setSubtitle writes into whichever subtitle is visible.
 */
package com.dorvobex.vf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvobex.vf.MyShipsFragment;
import com.dorvobex.vf.MyViews;
import com.dorvobex.vf.MyViewsFragment;
import com.dorvobex.vf.R;

public class BookmarksActivity extends AppCompatActivity {

    private TextView subtitleShips;
    private TextView subtitleViews;
    private final String FRAGMENT_MY_SHIPS = "my_ships";
    private final String FRAGMENT_MY_VIEWS = "my_views";
    private FragmentManager fragmentManager;
    private int containerId;
    /**
     * Static so the selection outlives this instance; it is null only before the first onCreate in
     * the process, and onCreate then defaults it to the ships tab.
     */
    private static String activeFragment;
    public MyViews myViews;

    private Button btnMyShips;
    private Button btnMyViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        subtitleShips = findViewById(R.id.bookmarks_subtitle_ships);
        subtitleViews = findViewById(R.id.bookmarks_subtitle_views);

        containerId = R.id.content;
        fragmentManager = getSupportFragmentManager();
        myViews = new MyViews(getApplicationContext());

        if (activeFragment == null)
            activeFragment = FRAGMENT_MY_SHIPS;

        btnMyShips = findViewById(R.id.btn_my_ships);
        btnMyShips.setOnClickListener(clickListener);
        btnMyViews = findViewById(R.id.btn_my_views);
        btnMyViews.setOnClickListener(clickListener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Restores button and subtitle state to match the remembered tab, then shows it
            // without animation; because the name equals activeFragment, nothing is detached on
            // this call.
            if (activeFragment.equals(FRAGMENT_MY_SHIPS)) {
                btnMyShips.setSelected(true);
                subtitleShips.setVisibility(View.VISIBLE);
                subtitleViews.setVisibility(View.INVISIBLE);
            }
            else {
                btnMyViews.setSelected(true);
                subtitleShips.setVisibility(View.INVISIBLE);
                subtitleViews.setVisibility(View.VISIBLE);
            }
            showFragment(activeFragment, false);
        }
    }

    /**
     * Sends the text to the selected tab's subtitle, because onCreate and the click handler always
     * make one subtitle visible and the other invisible.
     */
    public void setSubtitle(String text) {
        if (subtitleShips.getVisibility() == View.VISIBLE)
            subtitleShips.setText(text);
        else
            subtitleViews.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up returns to MainActivity carrying the VF_COMMAND extra set to MyViewsFragment.cmd.
            Intent upIntent = new Intent(this, MainActivity.class);
            upIntent.putExtra("VF_COMMAND", MyViewsFragment.cmd);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener clickListener =
            new View.OnClickListener() {
                public void onClick(View view) {
                    // Each branch updates the selection and subtitle visibility before calling
                    // showFragment, which still reads the old activeFragment to pick the slide
                    // direction.
                    switch (view.getId()) {
                        case R.id.btn_my_ships:
                            btnMyShips.setSelected(true);
                            subtitleShips.setVisibility(View.VISIBLE);
                            btnMyViews.setSelected(false);
                            subtitleViews.setVisibility(View.INVISIBLE);
                            showFragment(FRAGMENT_MY_SHIPS);
                            break;
                        case R.id.btn_my_views:
                            btnMyShips.setSelected(false);
                            subtitleShips.setVisibility(View.INVISIBLE);
                            btnMyViews.setSelected(true);
                            subtitleViews.setVisibility(View.VISIBLE);
                            showFragment(FRAGMENT_MY_VIEWS);
                            break;
                    }
                }
            };

    private void showFragment(String fragmentName) {
        showFragment(fragmentName, true);
    }

    /**
     * The animation depends on the tab being left: leaving my_views slides in from the left,
     * anything else slides in from the right. For example, going from ships to views uses
     * slide_in_right with slide_out_left.
     */
    private void showFragment(String fragmentName, boolean animated) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (animated) {
            if (activeFragment.equals(FRAGMENT_MY_VIEWS))
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            else
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // A detached fragment stays in the manager under its tag, so it is found here and
        // reattached with its state instead of being recreated.
        if (fragment == null)
        {
            //create and attach new Fragment
            Class cls = fragmentName.equals(FRAGMENT_MY_SHIPS) ? MyShipsFragment.class :
                    MyViewsFragment.class;
            Fragment newFragment = Fragment.instantiate(this, cls.getName());
            ft.add(containerId, newFragment, fragmentName);
        } else
        {
            ft.attach(fragment);
        }

        // Re-selecting the current tab skips the detach; otherwise the fragment just attached
        // would be detached again in the same transaction.
        if (!fragmentName.equals(activeFragment)) {
            Fragment oldFragment = fragmentManager.findFragmentByTag(activeFragment);
            if (oldFragment != null)
                ft.detach(oldFragment);
        }
        ft.commit();

        // Updated once the transaction is committed, so the next call treats this tab as the one
        // to detach and to animate away from.
        activeFragment = fragmentName;
    }
}
