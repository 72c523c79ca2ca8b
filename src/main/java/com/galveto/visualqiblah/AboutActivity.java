/*
 * Shows the about screen. It inflates the layout, installs the toolbar as the action bar, and puts
 * the version name from the application object into the version text view. That object must be a
 * MiqatApplication for the cast to succeed.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MiqatApplication miqatApplication = (MiqatApplication) getApplicationContext();

        String versionName = miqatApplication.getVersionName();
        TextView textView = findViewById(R.id.tvAppVersionValue);
        textView.setText(versionName);
    }
}
