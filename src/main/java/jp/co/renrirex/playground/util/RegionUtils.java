/*
 * Loads the regions JSON raw resource once and caches it. It then answers country-level questions
 * from it: the first-level subdivisions of a country, and the second-level divisions under one
 * subdivision, either as lists or as admin-to-name maps. Country codes are upper-cased before
 * lookup. The country map is built separately from the platform's ISO country list and also
 * cached.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;

/**
 * Provide country and subdivision information
 */
public class RegionUtils {

    /**
     * Parsed regions file, shared by every lookup for the rest of the process; null until the
     * first getRegionDictionary call.
     */
    private static Map<String, Map<String, Object>> sRegionDict;
    /**
     * Display name to lower-case ISO code, in sorted order; built on the first call using the
     * locale in effect at that moment.
     */
    private static LinkedHashMap<String,String> sCountryMap;

    /**
     * Returns the cached dictionary when present; otherwise it reads the whole resource as UTF-8
     * in 1024-char chunks and parses it with Gson. Parsing into HashMap.class turns nested objects
     * into maps, arrays into lists and numbers into Double, which is why the callers cast to Map
     * and List.
     */
    public static Map<String, Map<String, Object>> getRegionDictionary(Context context) {

        if (sRegionDict != null) {
            return sRegionDict;
        }

        InputStream is = context.getResources().openRawResource(R.raw.regions);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception ignored) {
            // Do nothing
        } finally {
            try {
                is.close();
            }catch (IOException ignored){
                // Do nothing
            }
        }

        String jsonString = writer.toString();

        sRegionDict = new Gson().fromJson(jsonString, HashMap.class);

        return sRegionDict;
    }

    /**
     * Subdivisions of a country, and a new empty list for a code missing from the file. The sort
     * happens in place on the list stored in the cached dictionary, so that same list is returned
     * and keeps the new order.
     */
    public static List<Map> getSubdivisionList(Context context, String country) {

        final String upperCountryCode = country.toUpperCase(Locale.ROOT);

        final Map<String, Map<String, Object>> dict = getRegionDictionary(context);

        final Map<String, Object> result = dict.get(upperCountryCode);

        if (result == null) {
            return new ArrayList<>();
        }

        final List<Map> regions = (List<Map>) result.get("regions");

        Collections.sort(regions, new Comparator<Map>() {
            @Override
            public int compare(Map left, Map right) {

                String leftName = (String) left.get("name");
                String rightName = (String) right.get("name");

                // With a Japanese UI, Japanese regions are ordered by their "admin" value instead
                // of "name"; every other case uses "name".
                if (upperCountryCode.equals("JP") && CommonUtils.isJapaneseLanguage()) {
                    leftName = (String) left.get("admin");
                    rightName = (String) right.get("admin");
                }

                return leftName.compareTo(rightName);
            }
        });

        return regions;
    }

    /**
     * The map has no order. If two regions share an "admin" value, the one seen last wins.
     */
    public static Map<String, String> getSubdivisionDictionary(Context context, String countryCode) {

        final String upperCountryCode = countryCode.toUpperCase(Locale.ROOT);

        final Map<String, Map<String, Object>> dict = getRegionDictionary(context);

        final Map<String, Object> result = dict.get(upperCountryCode);

        if (result == null) {
            return new HashMap<>();
        }

        final List<Map> regions = (List<Map>) result.get("regions");

        final Map<String, String> adminToName = new HashMap<>();

        for (Map region : regions) {
            final String name = (String) region.get("name");

            adminToName.put((String) region.get("admin"), name);
        }

        return adminToName;
    }

    /**
     * Returns the "regions" list nested inside the matching subdivision. It returns an empty list
     * when either the country or addr1 is not found.
     */
    public static List<Map> getLv2divisionList(Context context, String countryCode, String addr1) {

        final String upperCountryCode = countryCode.toUpperCase(Locale.ROOT);
        final Map<String, Map<String, Object>> dict = getRegionDictionary(context);

        final Map<String, Object> result = dict.get(upperCountryCode);

        if (result == null) {
            return new ArrayList<>();
        }

        final List<Map> regions = (List<Map>) result.get("regions");

        Map subdivision = null;

        // The first region whose admin matches addr1 exactly (it is not upper-cased) wins.
        for (Map region : regions) {
            if (addr1.equals((String) region.get("admin"))) {
                subdivision = region;
                break;
            }
        }

        if (subdivision == null) {
            return new ArrayList<>();
        }

        return (List<Map>) subdivision.get("regions");
    }

    /**
     * With a Japanese UI, a non-empty "name_ja" replaces "name"; otherwise "name" is used.
     */
    public static Map<String, String> getLv2divisionDictionary(Context context, String countryCode, String addr) {

        final List<Map> divisions = getLv2divisionList(context, countryCode, addr);

        final Map<String, String> adminToName = new HashMap<>();

        for (Map division : divisions) {
            String name = (String) division.get("name");

            if (CommonUtils.isJapaneseLanguage()) {
                final String nameJa = (String) division.get("name_ja");

                if (!TextUtils.isEmpty(nameJa)) {
                    name = nameJa;
                }
            }

            adminToName.put((String) division.get("admin"), name);
        }

        return adminToName;
    }

    /**
     * Country names come from getDisplayCountry in the default locale. They are sorted with
     * String.compareTo, which is by character code rather than by language rules.
     */
    public static LinkedHashMap<String,String> getCountryMap(){

        if (sCountryMap!=null){
            return sCountryMap;
        }

        sCountryMap = new LinkedHashMap<>();

        ArrayList<String> countries = new ArrayList<>();
        Map<String,String> countryToCode = new HashMap<>();


        String[] allRegion = Locale.getISOCountries();
        for (String locale:allRegion){
            String displayCountry = new Locale("", locale).getDisplayCountry();
            // Blank names are skipped. When two codes share a display name, only the first code is
            // kept.
            if (displayCountry.trim().length()>0 && !countries.contains(displayCountry)){
                countries.add(displayCountry);
                countryToCode.put(displayCountry,locale.toLowerCase(Locale.ROOT));
            }
        }
        Collections.sort(countries);

        for (String country:countries){
            String countryCode = countryToCode.get(country);

            sCountryMap.put(country,countryCode);
        }

        return sCountryMap;
    }

}
