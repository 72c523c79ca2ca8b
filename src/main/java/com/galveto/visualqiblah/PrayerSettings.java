package com.galveto.visualqiblah;

import android.content.Context;

import java.util.Locale;

/** The calculation method and Asr school customary in a country, for the countries listed here. */
public class PrayerSettings {
    /** Groups of ISO country codes followed by their method and, for Hanafi countries, the Asr school. */
    private static final String[] PRESETS = {"US CA isna", "EG SD SY LB LY JO PS egypt",
            "SA YE OM BH KW QA AE umm_al_qura", "PK IN BD AF karachi hanafi", "IR tehran",
            "TR muslim_world_league hanafi", "GB IE FR DE NL BE ES IT AT CH SE NO DK muslim_world_league"};

    /** True when the country has a preset. */
    public boolean available;
    private String method, asrMethod = "standard";

    public static PrayerSettings fromCountry(String countryCode) {
        PrayerSettings s = new PrayerSettings();
        String code = countryCode == null ? "" : countryCode.toUpperCase(Locale.US);
        for (String preset : PRESETS) {
            String[] words = preset.split(" ");
            for (String w : words) {
                if (w.length() == 2 && w.equals(code)) {
                    s.available = true;
                    for (String v : words) {
                        if (v.length() > 2) {
                            if (s.method == null) s.method = v;
                            else s.asrMethod = v;
                        }
                    }
                    return s;
                }
            }
        }
        return s;
    }

    /** Writes the preset to the prayer preferences. */
    public void reset(Context context) {
        if (!available) return;
        PrayerPrefs.setCalculationMethod(context, method);
        PrayerPrefs.setAsrMethod(context, asrMethod);
    }
}
