package com.galveto.visualqiblah;

import android.support.v7.app.AppCompatDelegate;

/** First page of the assistant; also applies the app's day/night theme for the screens that follow. */
public class ActivityTheme extends IntroPage {
    public ActivityTheme() {
        super(0, R.string.intro_title_0, R.string.intro_text_0);
    }

    /** @param mode 0 follows the system, 1 is always light, 2 always dark */
    public static void apply(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode == 0 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : mode);
    }
}
