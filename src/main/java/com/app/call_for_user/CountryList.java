/*
 * Builds the country list from the regions the phone-number library supports. Each region becomes
 * a map holding an English display name and a calling code with a "+" prefix, and the maps are
 * sorted by name; getCountryCode then searches such a list by name.
 */
package com.app.call_for_user;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The countries with their calling codes, by English name: each entry holds "name" and "code"
 * ("+91").
 */
public class CountryList {

    public static ArrayList<HashMap<String, Object>> getCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<HashMap<String, Object>> countries = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            HashMap<String, Object> country = new HashMap<>();
            // A locale with an empty language and only the region gives that region's display
            // name, here always in English whatever the device language.
            country.put("name", new Locale("", region).getDisplayCountry(Locale.ENGLISH));
            country.put("code", "+" + util.getCountryCodeForRegion(region));
            countries.add(country);
        }
        // Sorting uses plain String.compareTo, so it is case-sensitive and goes by char values,
        // not by a locale's collation.
        Collections.sort(countries, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                return ((String) a.get("name")).compareTo((String) b.get("name"));
            }
        });
        return countries;
    }

    /** The calling code of the country of that name, or "" when there is none. */
    public static String getCountryCode(ArrayList<HashMap<String, Object>> countries, String name) {
        // A linear scan whose name match ignores case; if two entries share a name, the first one
        // in sorted order wins.
        for (HashMap<String, Object> country : countries) {
            if (((String) country.get("name")).equalsIgnoreCase(name)) {
                return (String) country.get("code");
            }
        }
        return "";
    }
}
