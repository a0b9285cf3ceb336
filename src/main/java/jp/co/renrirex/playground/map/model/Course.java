/*
 * A Firestore-mapped course that holds its type, its start and finish spots and its control spots,
 * plus per-spot options, quizzes and map tile settings. Spots appear in two forms: controls maps
 * spot IDs to scores, while controlList is an ordered list that may repeat a spot. Every reader
 * here prefers controlList when it is non-null. isValid and getValidationErrorMessage apply the
 * same checks, and both rely on getRepeatedSpotIds and getPauseSpotIds, which build new sets from
 * controlList and spotOptions. The remaining helpers compute display names, score totals and spot
 * counts.
 */
package jp.co.renrirex.playground.map.model;

import android.content.Context;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;

import org.apache.commons.collections4.MapUtils;

public class Course {

  /**
   * The allowed values of type. getTypeName shows "point" with the straight label and "free" with
   * the score-start-anywhere label.
   */
  public static final String TYPE_POINT = "point";
  public static final String TYPE_SCORE = "score";
  public static final String TYPE_FREE = "free";

  private String id;
  private String name;
  private String type;
  private String start;
  private String finish;
  private Date createdAt;
  private Map<String, Integer> controls;
  private Map<String, String> controlLabels;
  private Map<String, Map<String, Object>> spotOptions;
  private Map<String, Object> quizzes;
  private Map<String, String> controlIdsByNum;
  /**
   * When set, this takes precedence over controls for ordering, counting and validation.
   */
  private List<String> controlList; // Duplicated spots are supported
  private String tileUrlTemplate;
  private int tileZoomLevelMin;
  private int tileZoomLevelMax;
  private String vectorFileUrl;
  /**
   * Starts at 1 so that a document without a scaleFactor keeps a neutral scale; getScaleFactor
   * also guards values near zero.
   */
  private float scaleFactor = 1;
  public int seq;

  /**
   * The snapshot's ID is applied after mapping, so it overrides any "id" field stored in the
   * document.
   */
  public static Course toObject(DocumentSnapshot ds) {
    if (ds == null) {
      return null;
    }
    final Course course = ds.toObject(Course.class);
    if (course == null) {
      return null;
    }
    course.setId(ds.getId());
    return course;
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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getStart() {
    return start;
  }

  public void setStart(String start) {
    this.start = start;
  }

  public String getFinish() {
    return finish;
  }

  public void setFinish(String finish) {
    this.finish = finish;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Map<String, Integer> getControls() {
    return controls;
  }

  public void setControls(Map<String, Integer> controls) {
    this.controls = controls;
  }

  public Map<String, String> getControlLabels() {
    return controlLabels;
  }

  public void setControlLabels(Map<String, String> controlLabels) {
    this.controlLabels = controlLabels;
  }

  public List<String> getControlList() {
    return controlList;
  }

  public void setControlList(List<String> controlList) {
    this.controlList = controlList;
  }

  /**
   * Returns controlList itself, with its order and duplicates, when present. Otherwise the IDs in
   * controls are sorted by ascending score, with null scores last. For example, controls {a:10,
   * b:10, c:5} with label b="X" orders c, b, a. When both sources are null, the result is an
   * immutable empty list.
   */
  public List<String> getSortedControlIds() {
    if (controlList != null) {
      return controlList;
    }
    if (controls != null) {
      final List<String> keys = new ArrayList<>(controls.keySet());
      final Collator collator = Collator.getInstance(Locale.getDefault());
      // Tertiary strength makes the collator distinguish case and accents, so labels that differ
      // only in those ways do not tie.
      collator.setStrength(Collator.TERTIARY);
      keys.sort(new Comparator<String>() {
        @Override
        public int compare(String k1, String k2) {
          // 1, Compare by a score
          Integer v1 = controls.get(k1);
          Integer v2 = controls.get(k2);
          int value1 = v1 != null ? v1 : Integer.MAX_VALUE;
          int value2 = v2 != null ? v2 : Integer.MAX_VALUE;
          int compareScore = Integer.compare(value1, value2);
          if (compareScore != 0) {
            return compareScore;
          }

          // 2, Compare by a label
          String label1 = controlLabels != null ? controlLabels.get(k1) : null;
          String label2 = controlLabels != null ? controlLabels.get(k2) : null;
          boolean hasLabel1 = label1 != null && !label1.isEmpty();
          boolean hasLabel2 = label2 != null && !label2.isEmpty();
          // Labelled spots sort before unlabelled ones at the same score. Equal labels fall back
          // to comparing IDs, so the order stays stable.
          if (hasLabel1 && hasLabel2) {
            int compareLabel = collator.compare(label1, label2);
            if (compareLabel != 0) {
              return compareLabel;
            }
            return collator.compare(k1, k2);
          } else if (hasLabel1) {
            return -1; // k1 label exists -> k1 < k2
          } else if (hasLabel2) {
            return 1; // k2 label exists -> k2 < k1
          } else {
            return collator.compare(k1, k2); // No labels
          }
        }
      });
      return keys;
    }
    return Collections.emptyList();
  }

  public Map<String, Map<String, Object>> getSpotOptions() {
    return spotOptions;
  }

  public void setSpotOptions(Map<String, Map<String, Object>> spotOptions) {
    this.spotOptions = spotOptions;
  }

  public Map<String, Object> getQuizzes() {
    return quizzes;
  }

  public void setQuizzes(Map<String, Object> quizzes) {
    this.quizzes = quizzes;
  }

  public String getTileUrlTemplate() {
    return tileUrlTemplate;
  }

  public void setTileUrlTemplate(String tileUrlTemplate) {
    this.tileUrlTemplate = tileUrlTemplate;
  }

  public int getTileZoomLevelMin() {
    return tileZoomLevelMin;
  }

  public void setTileZoomLevelMin(int tileZoomLevelMin) {
    this.tileZoomLevelMin = tileZoomLevelMin;
  }

  public int getTileZoomLevelMax() {
    return tileZoomLevelMax;
  }

  public void setTileZoomLevelMax(int tileZoomLevelMax) {
    this.tileZoomLevelMax = tileZoomLevelMax;
  }

  public String getVectorFileUrl() {
    return vectorFileUrl;
  }

  public void setVectorFileUrl(String vectorFileUrl) {
    this.vectorFileUrl = vectorFileUrl;
  }

  /**
   * Values of 0.01 or below, including 0 and negatives, are treated as 1.
   */
  public float getScaleFactor() {
    return (scaleFactor > 0.01f ? scaleFactor : 1);
  }

  public void setScaleFactor(float scaleFactor) {
    this.scaleFactor = scaleFactor;
  }

  /**
   * Requires an id and a type, and a start and finish unless the course is free type. At least one
   * of controls or controlList must be non-empty. With controlList [s1, s2, s1] and s1 paused at
   * "spot", the repeated-and-paused check fails. getRepeatedSpotIds returns a new set, so
   * retainAll changes only this local copy.
   */
  public boolean isValid() {
    if (getId() == null) {
      return false;
    }
    if (getType() == null) {
      return false;
    }
    if (!isFreeType()) {
      if (getStart() == null) {
        return false;
      }
      if (getFinish() == null) {
        return false;
      }
    }
    if (MapUtils.isEmpty(getControls()) && CollectionUtils.isEmpty(getControlList())) {
      return false;
    }
    if (controlList != null) {
      final Set<String> repeatedSpotIds = getRepeatedSpotIds();
      final Set<String> pauseSpotIds = getPauseSpotIds();
      if (repeatedSpotIds != null && pauseSpotIds != null && !repeatedSpotIds.isEmpty()) {
        repeatedSpotIds.retainAll(pauseSpotIds);
        if (!repeatedSpotIds.isEmpty()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns "" when valid and otherwise newline-separated messages. A missing id or type adds no
   * message, so a course that fails only on those gets "Unknown error.".
   */
  public String getValidationErrorMessage(Context context) {
    if (isValid()) {
      return "";
    }
    final StringBuffer buffer = new StringBuffer();
    if (!isFreeType()) {
      if (getStart() == null) {
        buffer.append(context.getString(R.string.start_is_not_set)).append("\n");
      }
      if (getFinish() == null) {
        buffer.append(context.getString(R.string.finish_is_not_set)).append("\n");
      }
    }
    if (MapUtils.isEmpty(getControls()) && CollectionUtils.isEmpty(getControlList())) {
      buffer.append(context.getString(R.string.no_spots_set_for_course)).append("\n");
    }
    if (controlList != null) {
      final Set<String> repeatedSpotIds = getRepeatedSpotIds();
      final Set<String> pauseSpotIds = getPauseSpotIds();
      if (repeatedSpotIds != null && pauseSpotIds != null && !repeatedSpotIds.isEmpty()) {
        repeatedSpotIds.retainAll(pauseSpotIds);
        if (!repeatedSpotIds.isEmpty()) {
          buffer.append(context.getString(R.string.pausing_time_at_repeatedly_visited_spots_is_not_supported));
        }
      }
    }
    if (buffer.length() > 0) {
      return buffer.toString();
    }
    return "Unknown error.";
  }

  public String getTypeName(Context context) {
    if (TYPE_SCORE.equals(type)) {
      return context.getString(R.string.score);
    } else if (TYPE_FREE.equals(type)) {
      return context.getString(R.string.score_start_anywhere);
    } else if (TYPE_POINT.equals(type)) {
      return context.getString(R.string.straight);
    } else {
      return context.getString(R.string.unknown);
    }
  }

  public boolean isPointType() {
    return TYPE_POINT.equals(type);
  }

  public boolean isFreeType() {
    return TYPE_FREE.equals(type);
  }

  /**
   * True only for a free-type course that uses an ordered controlList.
   */
  public boolean isPointsHidden() {
    return isFreeType() && controlList != null;
  }

  public boolean hasQuizzes() {
    return quizzes != null
        && quizzes instanceof Map
        && quizzes.size() > 0;
  }

  /**
   * Sums the scores in controls, so a spot repeated in controlList counts once. For example,
   * {a:10, b:20} gives 30. Every value must be non-null, because each one is unboxed to int.
   */
  public int getTotalPunchScore() {
    if (controls == null) {
      return 0;
    }
    int totalScore = 0;
    for (int score : controls.values()) {
      totalScore += score;
    }
    return totalScore;
  }

  /**
   * A single quiz entry that is not a Map makes the whole total 0. Entries without "point" are
   * skipped, and intValue truncates, so 2.7 counts as 2.
   */
  public int getTotalQuizScore() {
    if (!hasQuizzes()) {
      return 0;
    }
    int totalScore = 0;
    for (Object quizValue : quizzes.values()) {
      if (!(quizValue instanceof Map)) {
        return 0;
      }
      Number quizScore = ((Number) ((Map<String, Object>) quizValue).get("point"));
      if (quizScore != null) {
        totalScore += quizScore.intValue();
      }
    }
    return totalScore;
  }

  /**
   * Collects the spots whose option under optionKey equals optionValue. Each spot's options map
   * must be non-null, because get is called on it directly. The list overload below matches any of
   * several values.
   */
  public Set<String> getSpotIds(String optionKey, Object optionValue) {
    final Set<String> spotIds = new HashSet<>();
    if (spotOptions != null) {
      for (String spotId : spotOptions.keySet()) {
        Map<String, Object> options = spotOptions.get(spotId);
        Object value = options.get(optionKey);
        if (value != null && value.equals(optionValue)) {
          spotIds.add(spotId);
        }
      }
    }
    return spotIds;
  }

  public Set<String> getSpotIds(String optionKey, List<Object> optionValues) {
    final Set<String> spotIds = new HashSet<>();
    if (spotOptions != null) {
      for (String spotId : spotOptions.keySet()) {
        Map<String, Object> options = spotOptions.get(spotId);
        Object value = options.get(optionKey);
        if (value != null && optionValues.contains(value)) {
          spotIds.add(spotId);
        }
      }
    }
    return spotIds;
  }

  /**
   * Pause spots are those whose "pause" option is "legStart" or "spot".
   */
  public Set<String> getPauseSpotIds() {
    return getSpotIds(
        "pause",
        Arrays.asList(new Object[] {"legStart", "spot"})
    );
  }

  /**
   * Returns null when there is no controlList, which tells callers that only the list form can
   * repeat spots. For example, [a, b, a, c, a] gives {a}. Each element is counted across the whole
   * list, so the cost grows quadratically with its length.
   */
  public Set<String> getRepeatedSpotIds() {
    if (controlList == null) {
      return null;
    }
    final Set<String> spotIds = new HashSet<>();
    for (String spotId : controlList) {
      if (Collections.frequency(controlList, spotId) > 1) {
        spotIds.add(spotId);
      }
    }
    return spotIds;
  }

  /**
   * Counts visits rather than distinct spots when a list is present. For example, [a, b, a] gives
   * 3, while controls {a, b} gives 2.
   */
  public int getNumControlSpots() {
    if (controlList != null) {
      return controlList.size();
    }
    if (controls != null) {
      return controls.size();
    }
    return 0;
  }

}
