/*
 * Shows the help screen by reading four string arrays from resources and handing them together to
 * HelpTopicAdapter, which fills the help ListView.
 */
package com.galveto.visualqiblah;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;

/**
 * @Purpose: to provide the user with info about how to use app and sensor 
 *
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// getActionBar returns null when the activity's theme has no action bar, so this screen
		// needs a theme that supplies one.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Resources res = getResources();
		String[] HelpTopicTitles = res.getStringArray(R.array.HelpTopicTitles);

		String[] HelpTopicImages = res.getStringArray(R.array.HelpTopicImages);

		String[] HelpTopicDescriptions = res
				.getStringArray(R.array.HelpTopicDescriptions);

		String[] HelpTopicReadMore = res
				.getStringArray(R.array.HelpTopicReadMore);

		ListView lv = (ListView) findViewById(R.id.listViewHelp);

		// The four arrays are passed side by side in the order title, image, description,
		// read-more.
		lv.setAdapter(new HelpTopicAdapter(this, HelpTopicTitles, HelpTopicImages,
				HelpTopicDescriptions, HelpTopicReadMore));

	}
}
