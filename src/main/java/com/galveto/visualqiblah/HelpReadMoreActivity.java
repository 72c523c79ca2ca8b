/*
 * Renders the HTML string passed in the launching intent's "help_read_more_id" extra inside a
 * WebView.
 */
package com.galveto.visualqiblah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * @Purpose: displays  info about how to use app and sensor 
 *
 */

public class HelpReadMoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_read_more);

		Intent i = getIntent();
		String readmoreText = i.getStringExtra("help_read_more_id");

		WebView txtReadMore = (WebView) findViewById(R.id.webView);
		// There is no base URL, so any relative links or image paths in the text have nothing to
		// resolve against.
		txtReadMore.loadDataWithBaseURL(null, readmoreText, "text/html",
				"utf-8", null);

	}

}
