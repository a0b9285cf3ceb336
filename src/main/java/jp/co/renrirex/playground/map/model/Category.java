/*
 * A Firestore-mapped category that configures how an activity is played: course type, duration
 * limits, punch type and range, options, team size, mass start, an external form and a paid item.
 * Instances come from toObject, which lets Firestore fill the fields and then adds the document ID
 * and reference. Most getters return stored values, but several derive defaults when a field is
 * unset (zero, null or empty): the maximum duration, punch type and punch range. Boolean flags
 * live in the options and paidItem maps and are read through casts, so their stored values must be
 * Booleans.
 */
package jp.co.renrirex.playground.map.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.Map;

import jp.co.renrirex.playground.R;

public class Category extends LocalizedDocument {

  // Paid item
  public static final String PAID_ITEM_TYPE_FREE = "free";
  public static final String PAID_ITEM_TYPE_CONFIGURABLE = "configurable";
  public static final String PAID_ITEM_TYPE = "type";
  public static final String PAID_ITEM_PENDING = "pending";
  public static final String PAID_ITEM_PACKAGE_ID = "packageId";

  // Punch types
  public static final String PUNCH_TYPE_CAMERA = "camera";
  public static final String PUNCH_TYPE_AUTO = "auto";
  public static final String PUNCH_TYPE_AUTO_EXCEPT_FINISH = "autoExceptFinish";
  public static final String PUNCH_TYPE_MANUAL = "manual";

  // Punch range
  public static final int DEFALUT_PUNCH_RANGE_AUTO = 40;
  public static final int DEFALUT_PUNCH_RANGE_MANUAL = 20;
  /**
   * The general default is the auto range, 40, which getPunchRange also uses for every non-manual
   * punch type.
   */
  public static final int DEFALUT_PUNCH_RANGE = DEFALUT_PUNCH_RANGE_AUTO;

  public static final int DEFAULT_MAX_DURATION_MINUTES = 480;

  // Special options
  public static final String OPTION_NO_USER_LOCATION = "noUserLocation";
  public static final String OPTION_ALWAYS_USER_LOCATION = "alwaysUserLocation";
  public static final String OPTION_INACTIVE = "inactive";
  public static final String OPTION_HIDE_POINTS = "hidePoints";

  // Fields
  private String id;
  private String name;
  private String about;
  private String description;
  private boolean isPublic;
  private String map; // Map ID
  private String premiumMap; // Premium map ID
  private String type;
  private String course;
  private Date createdDate;
  private int durationMinutes;
  private int punchRange;
  private int maxDurationMinutes;
  private int penaltyPerMinute;
  private int numPlays;
  private String punchType;
  private Map<String, Object> options;
  /**
   * A non-null value turns on mass start (see isMassStart).
   */
  private Date startTime; // Set for mass start
  /**
   * Values above 1 make combineTeamScores true; 0 and 1 both mean no team scoring.
   */
  private int teamSize; // 1 means one user per team (no teams)
  private String formUrl;
  private Map<String, String> formParameters;
  private Map<String, Object> formConditions;
  private Map<String, Object> paidItem;
  private String locationTrackingMode; // "standard", "smart1", "smart2" or "continuousSaver"

  /**
   * Returns null for a null snapshot or when Firestore maps it to null (for example, a missing
   * document). The snapshot's ID and reference are set after mapping, so they replace any "id"
   * field that the document stored.
   */
  public static Category toObject(DocumentSnapshot ds) {
    if (ds == null) {
      return null;
    }
    final Category category = ds.toObject(Category.class);
    if (category == null) {
      return null;
    }
    category.setId(ds.getId());
    category.setDocumentReference(ds.getReference());
    return category;
  }

  @Override
  protected String[] getAllTranslationFields() {
    // Names the fields that the LocalizedDocument base class may translate; they must match this
    // class's property names.
    return new String[] {"name", "about", "description"};
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAbout() {
    return about;
  }

  public void setAbout(String about) {
    this.about = about;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getCourse() {
    return course;
  }

  public void setCourse(String course) {
    this.course = course;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public int getDurationMinutes() {
    return durationMinutes;
  }

  public void setDurationMinutes(int durationMinutes) {
    this.durationMinutes = durationMinutes;
  }

  /**
   * Derives a limit when none is stored. For a point course, durationMinutes 90 gives 90 and 0
   * gives 480. For other types, 500 gives max(560, 480) = 560 and 120 gives max(180, 480) = 480. A
   * stored positive maxDurationMinutes overrides both.
   */
  public int getMaxDurationMinutes() {
    if (maxDurationMinutes > 0) {
      return maxDurationMinutes;
    }
    if (Course.TYPE_POINT.equals(type)) {
      if (durationMinutes > 0) {
        return durationMinutes;
      }
      return 8 * 60;
    } else {
      return Math.max(durationMinutes + 60, 8 * 60);
    }
  }

  public void setMaxDurationMinutes(int maxDurationMinutes) {
    this.maxDurationMinutes = maxDurationMinutes;
  }

  public int getPenaltyPerMinute() {
    return penaltyPerMinute;
  }

  public void setPenaltyPerMinute(int penaltyPerMinute) {
    this.penaltyPerMinute = penaltyPerMinute;
  }

  public int getNumPlays() {
    return numPlays;
  }

  public void setNumPlays(int numPlays) {
    this.numPlays = numPlays;
  }

  public Map<String, Object> getOptions() {
    return options;
  }

  public void setOptions(Map<String, Object> options) {
    this.options = options;
  }

  public boolean isNoUserLocation() {
    return hasOption(OPTION_NO_USER_LOCATION);
  }

  public boolean isAlwaysUserLocation() {
    return hasOption(OPTION_ALWAYS_USER_LOCATION);
  }

  public boolean isInactive() {
    return hasOption(OPTION_INACTIVE);
  }

  /**
   * Returns false when the map is null or the key is absent. A present value must be a Boolean,
   * because any other type makes the cast throw ClassCastException.
   */
  public boolean hasOption(String optionName) {
    final Map<String, Object> options = getOptions();
    if (options == null) {
      return false;
    }
    Boolean isTrue = (Boolean) options.get(optionName);
    if (isTrue == null) {
      return false;
    }
    return isTrue;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean aPublic) {
    isPublic = aPublic;
  }

  public String getMap() {
    return map;
  }

  public void setMap(String map) {
    this.map = map;
  }

  public String getPremiumMap() {
    return premiumMap;
  }

  public void setPremiumMap(String premiumMap) {
    this.premiumMap = premiumMap;
  }

  public boolean hasPremiumMap() {
    return !TextUtils.isEmpty(premiumMap);
  }

  /**
   * An explicit punchType wins. Otherwise, an options entry "noCamera" set to true gives manual,
   * and anything else, including null options, gives camera.
   */
  public String getPunchType() {
    if (!TextUtils.isEmpty(punchType)) {
      return punchType;
    }
    if (options != null) {
      Boolean noCamera = (Boolean) options.get("noCamera");
      if (noCamera != null && noCamera) {
        return PUNCH_TYPE_MANUAL;
      }
    }
    return PUNCH_TYPE_CAMERA;
  }

  /**
   * Reads the raw field rather than getPunchType, so an unset punchType returns false even though
   * getPunchType would report camera.
   */
  public boolean hasAutoPunchType() {
    return PUNCH_TYPE_AUTO.equals(punchType) || PUNCH_TYPE_AUTO_EXCEPT_FINISH.equals(punchType);
  }

  public void setPunchType(String punchType) {
    this.punchType = punchType;
  }

  /**
   * Also reads the raw field: a null or empty punchType shows the unknown label, not the camera
   * label that getPunchType defaults to.
   */
  public String getPunchTypeName(Context context) {
    if (PUNCH_TYPE_CAMERA.equals(punchType)) {
      return context.getString(R.string.punch_type_camera);
    } else if (PUNCH_TYPE_MANUAL.equals(punchType)) {
      return context.getString(R.string.punch_type_manual);
    } else if (PUNCH_TYPE_AUTO.equals(punchType)) {
      return context.getString(R.string.punch_type_auto);
    } else if (PUNCH_TYPE_AUTO_EXCEPT_FINISH.equals(punchType)) {
      return context.getString(R.string.punch_type_auto_except_finish);
    }
    return context.getString(R.string.unknown);
  }

  /**
   * A stored positive range wins. Otherwise the range comes from the effective punch type:
   * punchRange 0 with "noCamera" true resolves to manual and gives 20, and camera, auto or
   * autoExceptFinish give 40.
   */
  public int getPunchRange() {
    if (punchRange > 0) {
      return punchRange;
    }
    String punchType = getPunchType();
    if (PUNCH_TYPE_MANUAL.equals(punchType)) {
      return DEFALUT_PUNCH_RANGE_MANUAL;
    } else if (PUNCH_TYPE_AUTO.equals(punchType)) {
      return DEFALUT_PUNCH_RANGE_AUTO;
    } else {
      return DEFALUT_PUNCH_RANGE_AUTO;
    }
  }

  public void setPunchRange(int punchRange) {
    this.punchRange = punchRange;
  }

  public String getFormUrl() {
    return formUrl;
  }

  public void setFormUrl(String formUrl) {
    this.formUrl = formUrl;
  }

  public Map<String, String> getFormParameters() {
    return formParameters;
  }

  public void setFormParameters(Map<String, String> formParameters) {
    this.formParameters = formParameters;
  }

  /**
   * The uid and email lookups return the value stored under that key in formParameters, or null
   * when the map or the entry is missing.
   */
  public String getFormUidKey() {
    if (formParameters == null) {
      return null;
    }
    return formParameters.get("uid");
  }

  public String getFormEmailKey() {
    if (formParameters == null) {
      return null;
    }
    return formParameters.get("email");
  }

  public Map<String, Object> getFormConditions() {
    return formConditions;
  }

  public void setFormConditions(Map<String, Object> formConditions) {
    this.formConditions = formConditions;
  }

  public Map<String, Object> getPaidItem() {
    return paidItem;
  }

  public void setPaidItem(Map<String, Object> paidItem) {
    this.paidItem = paidItem;
  }

  /**
   * True only when paidItem holds a non-empty String under PAID_ITEM_PACKAGE_ID. A non-String
   * value there makes getPaidItemPackageId throw on the cast.
   */
  public boolean hasPaidItem() {
    return !TextUtils.isEmpty(getPaidItemPackageId());
  }

  public String getPaidItemPackageId() {
    if (paidItem == null) {
      return null;
    }
    return (String) paidItem.get(PAID_ITEM_PACKAGE_ID);
  }

  /**
   * Follows the same rules as hasOption: a missing map or entry gives false, and a present value
   * must be a Boolean.
   */
  public boolean isPaidItemPending() {
    if (paidItem == null) {
      return false;
    }
    Boolean isTrue = (Boolean) paidItem.get(PAID_ITEM_PENDING);
    if (isTrue == null) {
      return false;
    }
    return isTrue;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public boolean isMassStart() {
    return startTime != null;
  }

  /**
   * Both course types use the same threshold. For example, 60 or 0 minutes counts as trial and 61
   * does not.
   */
  public boolean isDurationMinutesForTrial() {
    if (Course.TYPE_POINT.equals(type)) {
      return durationMinutes <= 60; // One hour duration for trial mode
    } else {
      return durationMinutes <= 60;
    }
  }

  public int getTeamSize() {
    return teamSize;
  }

  public void setTeamSize(int teamSize) {
    this.teamSize = teamSize;
  }

  public boolean combineTeamScores() {
    return teamSize > 1;
  }

  public String getLocationTrackingMode() {
    return locationTrackingMode;
  }

  /**
   * A null, empty or "standard" mode gives the standard label. An unrecognised string gives the
   * unknown label instead of failing.
   */
  public String getLocationTrackingModeName(Context context) {
    if (TextUtils.isEmpty(locationTrackingMode) || "standard".equals(locationTrackingMode)) {
      return context.getString(R.string.location_tracking_mode_standard);
    } else if ("smart1".equals(locationTrackingMode)) {
      return context.getString(R.string.location_tracking_mode_smart1);
    } else if ("smart2".equals(locationTrackingMode)) {
      return context.getString(R.string.location_tracking_mode_smart2);
    } else if ("continuousSaver".equals(locationTrackingMode)) {
      return context.getString(R.string.location_tracking_mode_continuous_saver);
    } else {
      return context.getString(R.string.unknown);
    }
  }

  public void setLocationTrackingMode(String locationTrackingMode) {
    this.locationTrackingMode = locationTrackingMode;
  }

}
