package com.dorvobex.vf.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.vf.R;

/**
 * Shown instead of the map when the server no longer supports this version of the app.
 */
public class ExpiredActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expired);
    }
}
