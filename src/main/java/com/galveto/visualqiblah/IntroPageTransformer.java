/*
 * Fades each page's title and text in as the page nears the centre, and shifts both sideways, the
 * text twice as far as the title.
 */
package com.galveto.visualqiblah;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Slides and fades each assistant page's texts at different speeds. */
public class IntroPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // This is 1 at the centre and 0 once a page is a full width away, e.g. position 0.25 gives
        // 0.75.
        float shown = Math.max(0f, 1f - Math.abs(position));
        View title = page.findViewById(R.id.intro_title);
        View text = page.findViewById(R.id.intro_text);
        title.setAlpha(shown);
        title.setTranslationX(position * page.getWidth() / 2);
        text.setAlpha(shown);
        text.setTranslationX(position * page.getWidth());
    }
}
