package com.galveto.visualqiblah.utils;

import java.util.Locale;

public final class CountryLookup {

    private CountryLookup() {
    }

    /** The country's name in the user's language for an ISO 3166 code ("" for none). */
    public static String getCountryName(String countryCode) {
        return countryCode == null || countryCode.isEmpty() ? "" : new Locale("", countryCode).getDisplayCountry();
    }
}
