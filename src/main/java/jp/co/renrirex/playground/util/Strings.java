/*
 * Static helpers that turn raw app data into display text. They read version info from
 * PackageManager, map course-type, sort and region codes to localized strings, and format compact
 * event dates. Other helpers check email syntax, detect Japanese characters and build random
 * strings. Prefecture names come from two in-file tables chosen by the CommonUtils language check.
 * Other countries go through RegionUtils dictionaries and fall back to the raw code when no name
 * is found.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.R;

public class Strings {

  /**
   * Indexed 0 to 6 by getJapaneseRegionName.
   */
  private static final String[] JP_REGION_NAMES_JA = {
          "北海道・東北", "関東", "中部", "近畿", "中国", "四国", "九州・沖縄"
  };
  /**
   * Index is the prefecture code minus one; the table must stay in the same order and length, 47
   * entries, as PREF_NAMES_EN.
   */
  private static final String[] PREF_NAMES_JA = {
          "北海道",    // 1
          "青森県",    // 2
          "岩手県",    // 3
          "宮城県",    // 4
          "秋田県",    // 5
          "山形県",    // 6
          "福島県",    // 7
          "茨城県",    // 8
          "栃木県",    // 9
          "群馬県",    // 10
          "埼玉県",    // 11
          "千葉県",    // 12
          "東京都",    // 13
          "神奈川県",  // 14
          "新潟県",    // 15
          "富山県",    // 16
          "石川県",    // 17
          "福井県",    // 18
          "山梨県",    // 19
          "長野県",    // 20
          "岐阜県",    // 21
          "静岡県",    // 22
          "愛知県",    // 23
          "三重県",    // 24
          "滋賀県",    // 25
          "京都府",    // 26
          "大阪府",    // 27
          "兵庫県",    // 28
          "奈良県",    // 29
          "和歌山県",  // 30
          "鳥取県",    // 31
          "島根県",    // 32
          "岡山県",    // 33
          "広島県",    // 34
          "山口県",    // 35
          "徳島県",    // 36
          "香川県",    // 37
          "愛媛県",    // 38
          "高知県",    // 39
          "福岡県",    // 40
          "佐賀県",    // 41
          "長崎県",    // 42
          "熊本県",    // 43
          "大分県",    // 44
          "宮崎県",    // 45
          "鹿児島県",  // 46
          "沖縄"        // 47
  };

  private static final String[] PREF_NAMES_EN = {
          "Hokkaido",    // 1
          "Aomori",      // 2
          "Iwate",       // 3
          "Miyagi",      // 4
          "Akita",       // 5
          "Yamagata",    // 6
          "Fukushima",   // 7
          "Ibaraki",     // 8
          "Tochigi",     // 9
          "Gunma",       // 10
          "Saitama",     // 11
          "Chiba",       // 12
          "Tokyo",       // 13
          "Kanagawa",    // 14
          "Niigata",     // 15
          "Toyama",      // 16
          "Ishikawa",    // 17
          "Fukui",       // 18
          "Yamanashi",   // 19
          "Nagano",      // 20
          "Gifu",        // 21
          "Shizuoka",    // 22
          "Aichi",       // 23
          "Mie",         // 24
          "Shiga",       // 25
          "Kyoto",       // 26
          "Osaka",       // 27
          "Hyogo",       // 28
          "Nara",        // 29
          "Wakayama",    // 30
          "Tottori",     // 31
          "Shimane",     // 32
          "Okayama",     // 33
          "Hiroshima",   // 34
          "Yamaguchi",   // 35
          "Tokushima",   // 36
          "Kagawa",      // 37
          "Ehime",       // 38
          "Kochi",       // 39
          "Fukuoka",     // 40
          "Saga",        // 41
          "Nagasaki",    // 42
          "Kumamoto",    // 43
          "Oita",        // 44
          "Miyazaki",    // 45
          "Kagoshima",   // 46
          "Okinawa"      // 47
  };

	/**
	 * Returns 0 when the package manager is null or the package is not found.
	 */
	public static int getVersionCode(Context context){
		final PackageManager pm = context.getPackageManager();
		if (null != pm){
			try {
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				return packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return 0;
	}

	/**
	 * Returns null on the same failures as getVersionCode.
	 */
	public static String getVersionName(Context context){
		final PackageManager pm = context.getPackageManager();
		if (null != pm) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				return packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return null;
	}
	
	/**
	 * Joins the app name, "Android", the version name and the language code with single spaces.
	 */
	public static String getAppVersionString(Context context) {
		Resources resources = context.getResources();
		StringBuilder builder = new StringBuilder();
		builder.append(resources.getString(R.string.app_name)).append(" ");
		builder.append("Android").append(" ");
    builder.append(getVersionName(context)).append(" ");
		builder.append(CommonUtils.getLanguageCode());
		return builder.toString();
	}

  /**
   * Any parse failure returns the default, including null, values out of int range and surrounding
   * spaces, since parseInt does not trim; for example, " 5" gives the default.
   */
  public static int toInt(String numberString, int defaultValue) {
    try {
      int retInt = Integer.parseInt(numberString);
      return retInt;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Whitespace-only text counts as empty, so "  " gives true.
   */
  public static boolean isEmpty(String str) {
    if (str == null) return true;
    return TextUtils.isEmpty(str.trim());
  }
  
  /**
   * Not an exact inverse of formatLineBreakToPipe, which adds spaces: "a\nb" becomes "a | b" and
   * then "a \n b".
   */
  public static String formatLineBreak(String str) {
    if (str == null) return null;
    return str.replace("|", "\n");
  }

  public static String formatLineBreakToPipe(String str) {
    if (str == null) return null;
    return str.replace("\n", " | ");
  }

  /**
   * The match is case-sensitive; null, empty or any other value gives the unknown string.
   */
  public static String getCourseTypeName(Context context, String courseType) {
    if (TextUtils.isEmpty(courseType)) return context.getString(R.string.unknown);

    if (courseType.equals("score")) {
      return context.getString(R.string.score);
    } else if (courseType.equals("free")) {
      return context.getString(R.string.score_start_anywhere);
    } else if (courseType.equals("point")) {
      return context.getString(R.string.straight);
    }

    return context.getString(R.string.unknown);
  }

  /**
   * Codes 1 to 6 are mapped; any other value gives the unknown string.
   */
  public static String getEventSortTypeName(Context context, int sortType) {
    if (sortType == 1) {
      return context.getString(R.string.sort_type_short_published_date);
    } else if (sortType == 2) {
      return context.getString(R.string.sort_type_short_created_date);
    } else if (sortType == 3) {
      return context.getString(R.string.sort_type_short_name);
    } else if (sortType == 4) {
      return context.getString(R.string.sort_type_short_distance);
    } else if (sortType == 5) {
      return context.getString(R.string.sort_type_short_num_likes);
    } else if (sortType == 6) {
      return context.getString(R.string.sort_type_short_num_plays);
    }
    return context.getString(R.string.unknown);
  }

  public static String getJapaneseRegionName(int regionId) {
    // The range 0 to 6 matches the seven table entries; anything else returns null.
    if (regionId >= 0 && 6 >= regionId) {
      return JP_REGION_NAMES_JA[regionId];
    }
    return null;
  }

  public static String getPrefectureName(String pref) {
    // Stays -1 when parsing fails, null input included, so the range check below returns null. For
    // example, "13" and "013" both parse to 13, which reads index 12.
    int prefId = -1;
    try {
      prefId = Integer.valueOf(pref);
    } catch (NumberFormatException e) {
    }

    if (prefId >= 1 && 47 >= prefId) {
      if (CommonUtils.isJapaneseLanguage()) {
        return PREF_NAMES_JA[prefId - 1];
      } else {
        return PREF_NAMES_EN[prefId - 1];
      }
    }
    return null;
  }

  public static String getSubdivisionName(String countryCode, String subdivisionCode) {
    // Only lowercase "jp" takes the prefecture tables.
    if ("jp".equals(countryCode)) {
      return getPrefectureName(subdivisionCode);
    }

    RenriRexApplication app = RenriRexApplication.getInstance();
    Map<?, ?> subdivisionDict = RegionUtils.getSubdivisionDictionary(app, countryCode);
    String subdivisionName = (String) subdivisionDict.get(subdivisionCode);
    if (!TextUtils.isEmpty(subdivisionName)) {
      return subdivisionName;
    }

    // A missing or empty dictionary entry returns the code itself, so the caller always gets some
    // text for a non-null code.
    return subdivisionCode;
  }

  public static String getLv2divisionName(String countryCode, String subdivisionCode, String lv2divisionCode) {
    RenriRexApplication app = RenriRexApplication.getInstance();
    Map<?, ?> lv2divisionDict = RegionUtils.getLv2divisionDictionary(app, countryCode, subdivisionCode);
    String lv2divisionName = (String) lv2divisionDict.get(lv2divisionCode);
    if (!TextUtils.isEmpty(lv2divisionName)) {
      return lv2divisionName;
    }

    return lv2divisionCode;
  }

  public static String getAreaDisplayText(String countryCode, String subdivisionCode) {
    if (TextUtils.isEmpty(countryCode)) {
      return "";
    }

    // A country-only Locale gives the country name in the device's default locale.
    Locale loc = new Locale("", countryCode);

    String subdivisionName = getSubdivisionName(countryCode, subdivisionCode);

    StringBuilder builder = new StringBuilder();
    // When no subdivision name resolves, only the country name is shown, with no leading comma.
    if (!TextUtils.isEmpty(subdivisionName)) {
      builder.append(subdivisionName).append(", ");
    }
    builder.append(loc.getDisplayCountry());

    return builder.toString();
  }

  public static String getTimestampString() {
    SimpleDateFormat format;
    // Uses local time with millisecond precision; because every field is zero-padded, string order
    // matches time order.
    format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
    return format.format(new Date());
  }

  public static String getYmdInUtc(Date date) {
    SimpleDateFormat format;
    format = new SimpleDateFormat("yyyyMMdd", Locale.US);
    // UTC, so the day boundary does not follow the device time zone.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  public static boolean isValidEmailAddress(String str) {
    Pattern emailPattern;
    emailPattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
    Matcher matcher = emailPattern.matcher(str);
    return matcher.matches();
  }

  static final String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * One shared SecureRandom serves every call.
   */
  static SecureRandom rnd = new SecureRandom();

  /**
   * A length of 0 returns an empty string; each character is picked uniformly from the 26
   * uppercase letters.
   */
  public static String randomAlphabeticString(int len) {
    StringBuilder sb = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      sb.append(AB.charAt(rnd.nextInt(AB.length())));
    }
    return sb.toString();
  }

  /**
   * Half-width katakana lies in a different Unicode block and is not counted; Chinese text matches
   * through the unified ideographs block.
   */
  private static final Set<Character.UnicodeBlock> japaneseUnicodeBlocks = new HashSet<Character.UnicodeBlock>() {
    {
      add(Character.UnicodeBlock.HIRAGANA);
      add(Character.UnicodeBlock.KATAKANA);
      add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
    }
  };

  /**
   * Tests each UTF-16 char and returns on the first match.
   */
  public static boolean containsJapaneseChar(String str) {
    for (char c : str.toCharArray()) {
      if (japaneseUnicodeBlocks.contains(Character.UnicodeBlock.of(c))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both arguments are yyyyMMdd integers split by division and remainder; a zero in either returns
   * null.
   */
  public static String formatEventDate(int start, int finish) {
    if (start == 0 || finish == 0) return null;

    int startYear = start / 10000;
    int startMonth = (start % 10000) / 100;
    int startDay = start % 100;

    int finishYear = finish / 10000;
    int finishMonth = (finish % 10000) / 100;
    int finishDay = finish % 100;

    // Only the months are range-checked, because they index monthStrs; days are printed as given.
    if( startMonth < 1 || 12 < startMonth || finishMonth < 1 || 12 < finishMonth) return null;

    String formattedString = null;

    // Locale.US keeps month names in English whatever the device language.
    DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
    String[] monthStrs = dateFormatSymbols.getShortMonths();

    if (finish == start) {
      formattedString = String.format(Locale.US, "%d %s %d", startDay, monthStrs[startMonth - 1], startYear);
    } else {
      // Across years, both dates are given in full; within one year, the year is printed once, and
      // within one month, the month is printed once as well.
      if (startYear != finishYear) {
        formattedString = String.format(Locale.US, "%d %s %d - %d %s %d", startDay, monthStrs[startMonth - 1], startYear, finishDay, monthStrs[finishMonth - 1], finishYear);
      } else if (startMonth != finishMonth) {
        formattedString = String.format(Locale.US, "%d %s - %d %s %d", startDay, monthStrs[startMonth - 1], finishDay, monthStrs[finishMonth - 1], finishYear);
      } else {
        formattedString = String.format(Locale.US, "%d - %d %s %d", startDay, finishDay, monthStrs[finishMonth - 1], finishYear);
      }
    }

    return formattedString;
  }
}
