/*
 * Inflates the shared intro page layout and fills it from the values a subclass passes to the
 * constructor. The index picks the background colour from AssistantActivity.pageColors, and two
 * string resources give the title and text.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One page of the assistant: a title and a line of text on the page's colour from AssistantActivity.pageColors. */
public abstract class IntroPage extends Fragment {
    private final int index;
    private final int titleRes;
    private final int textRes;

    IntroPage(int index, int titleRes, int textRes) {
        this.index = index;
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
        // index must be a valid position in pageColors, or this throws.
        view.setBackgroundColor(AssistantActivity.pageColors[index]);
        ((TextView) view.findViewById(R.id.intro_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.intro_text)).setText(textRes);
        return view;
    }
}
