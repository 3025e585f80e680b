/*
 * Shows the splash layout, waits 500 ms, runs ResourcesLoader in LOAD_ALL mode, and when it
 * reports done opens MainActivity and finishes. A MyStateSaver kept across configuration changes
 * remembers that loading was started, so a rotated instance does not start it again, and holds
 * the current instance, which is the one that opens the map.
 */
package com.dorvobex.vf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.vf.R;
import com.dorvobex.vf.downloaders.ResourcesLoader;

public class SplashScreenActivity extends AppCompatActivity {

	private static class MyStateSaver {
		boolean doInit = true;
		/** The current instance, which opens the map when loading is done. */
		SplashScreenActivity activity;
    }

    protected MyStateSaver data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Allow super to run first
		super.onCreate(savedInstanceState);
		// Sets the Content View

		setContentView(R.layout.splash_srceen);

		// Returns the object kept by onRetainCustomNonConfigurationInstance, or null on a first
		// launch.
		data = (MyStateSaver)getLastCustomNonConfigurationInstance();

        if(data == null) {
            data = new MyStateSaver();
        }
        data.activity = this;

        if(data.doInit) {
			doInit();
        }
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return data;
	}

    protected void startNextActivity() {
		startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
		finish();
    }

	protected void doInit() {
		// Cleared before the delayed post, so an instance recreated during the wait sees false and
		// starts no second load.
		data.doInit = false;

		// After a 500 ms delay the loader is created, and its completion callback calls
		// startNextActivity on the current instance, which a rotation may have replaced.
		new Handler().postDelayed(() -> new ResourcesLoader(getApplication(), () -> data.activity.startNextActivity(), ResourcesLoader.LoaderMode.LOAD_ALL), 500);
	}
}
