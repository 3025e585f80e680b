/*
 * Hosts two tabs, ship details and ship photos, in one container and switches between them with
 * two buttons. Each tab is a fragment found by its tag and is attached or detached instead of
 * being replaced, so a revisited tab is reused. The active tag is saved in the bundle and restored
 * on recreation. clearShipDetails decides whether the static ShipDetailsFragment.data is cleared
 * on destroy: onCreate sets it and a state save clears it, so a destroy for recreation keeps the
 * data. Back presses go to the photos fragment first.
 */
package com.dorvobex.vf.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dorvobex.vf.R;
import com.dorvobex.vf.ShipDetailsFragment;
import com.dorvobex.vf.ShipPhotosFragment;
import com.dorvobex.vf.VFApp;

@SuppressWarnings("deprecation")
public class ShipDetailsActivity extends AppCompatActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        myApp = (VFApp) getApplication();

        setContentView(R.layout.ship_details_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		progress = findViewById(R.id.ship_details_loading);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.amber_900), PorterDuff.Mode.SRC_IN);


        containerId = R.id.content;
		fragmentManager = getSupportFragmentManager();

        // Starts on details unless a saved tab tag exists.
        activeFragment = savedInstanceState == null
            ? FRAGMENT_DETAILS
            : savedInstanceState.getString("activeFragment", FRAGMENT_DETAILS);

        btnDetails = findViewById(R.id.btn_details);
        btnDetails.setOnClickListener(clickListener);

        btnPhotos = findViewById(R.id.btn_photos);
        btnPhotos.setOnClickListener(clickListener);


		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
            // Setting the flag, selecting a button and showing the first fragment all happen only
            // when the support action bar exists.
            clearShipDetails = true;
            boolean showDetails = activeFragment.equals(FRAGMENT_DETAILS);
            if(showDetails) {
                btnDetails.setSelected(true);
            } else {
                btnPhotos.setSelected(true);
            }
            // No animation on first display. After recreation, the fragment restored under this
            // tag is found and attached again, not created anew.
            showFragment(activeFragment, false);
		}
    }

    public void showProgress() {
	    progress.setVisibility(View.VISIBLE);
    }
    public void hideProgress() {
	    progress.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        // MyShips is freed on every pause, not only on destroy.
        myApp.freeMyShips();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
	    if(clearShipDetails) {
	        ShipDetailsFragment.data = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	    // A save means recreation may follow, so the shared details data must survive onDestroy.
	    clearShipDetails = false;
	    outState.putString("activeFragment", activeFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home)  {
            // Calls the base back handling directly, skipping the photos fragment check in
            // onBackPressed.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}

    @Override
    public void onBackPressed() {
	    if(activeFragment.equals(FRAGMENT_PHOTOS)) {
	        ShipPhotosFragment fragment = (ShipPhotosFragment) fragmentManager.findFragmentByTag(FRAGMENT_PHOTOS);
	        if(fragment != null) {
	            // A true result means the photos fragment used the back press itself.
	            if(fragment.onBackPressed()) {
	                return;
                }
            }
        }

        super.onBackPressed();
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_details:
                    showFragment(FRAGMENT_DETAILS);
                    btnDetails.setSelected(true);
                    btnPhotos.setSelected(false);
                    break;
                case R.id.btn_photos:
                    showFragment(FRAGMENT_PHOTOS);
                    btnDetails.setSelected(false);
                    btnPhotos.setSelected(true);
                    break;
            }
        }
    };

    private void showFragment(String fragment) {
	    showFragment(fragment, true);
    }
    /**
     * Creates the fragment if its tag is not yet known, otherwise attaches it, then detaches the
     * previous tab. activeFragment changes only after commit, so the animation choice reads the
     * tab being left. For example, going from details to photos slides in from the right, and
     * leaving photos slides in from the left.
     */
    private void showFragment(String fragment, boolean showAnimation) {

        Fragment enterFragment = fragmentManager.findFragmentByTag(fragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if(showAnimation) {
            if (activeFragment.equals(FRAGMENT_PHOTOS)) {
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

		if(enterFragment == null) {
	        Class<?> fragmentClass = fragment.equals(FRAGMENT_DETAILS)
                ? ShipDetailsFragment.class
                : ShipPhotosFragment.class;
            enterFragment = Fragment.instantiate(this, fragmentClass.getName());
            transaction.add(containerId, enterFragment, fragment);

        } else {
			transaction.attach(enterFragment);
        }

		// Choosing the tab already shown only attaches it again and detaches nothing.
		if(!fragment.equals(activeFragment)) {
            Fragment currentFragment = fragmentManager.findFragmentByTag(activeFragment);
            if (currentFragment != null) {
                transaction.detach(currentFragment);
            }
        }

        transaction.commit();
		activeFragment = fragment;
	}

    /**
     * Used both as fragment tags and as the value saved in the bundle.
     */
    private final String FRAGMENT_DETAILS = "details";
    private final String FRAGMENT_PHOTOS = "photos";

    private Button btnDetails;
    private Button btnPhotos;

    private int containerId;
    private FragmentManager fragmentManager;

    boolean clearShipDetails;
    private VFApp myApp;
    private ProgressBar progress;
    private String activeFragment;

}
