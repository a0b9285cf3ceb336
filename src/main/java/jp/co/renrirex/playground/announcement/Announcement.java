/*
 * Holds one announcement read from Firestore, with per-language maps for title, message, image URL
 * and action value, plus the version and action fields that the list screen filters on. Instances
 * come from toObject, which maps a DocumentSnapshot onto the bean properties and then keeps the
 * snapshot's DocumentReference; getAnnouncementId and translate both depend on that reference. The
 * localized getters pick the entry for the device language and fall back to "en". Screens call
 * needsTranslation to decide whether to show a translate control, then call translate, which fills
 * the missing language entries in memory and writes them back to the same document.
 */
package jp.co.renrirex.playground.announcement;

import android.text.TextUtils;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.translator.TextTranslator;
import jp.co.renrirex.playground.util.translator.TranslateCallback;

public class Announcement {

  /**
   * AnnouncementListFragment.refresh keeps only announcements with this action type; any other
   * value, including null, is filtered out of the list.
   */
  public static final String ACTION_TYPE_DETAIL = "detail";

  @SuppressWarnings("unused")
  public static final String ACTION_TYPE_URL = "url";

  @SuppressWarnings("unused")
  public static final String ACTION_TYPE_DEEPLINK = "deeplink";

  /**
   * Set only by toObject, so it stays null on instances built any other way, and getAnnouncementId
   * and translate need a toObject-built instance.
   */
  private DocumentReference mDocumentReference;

  private String note;
  private boolean isActive;
  private int priority;
  private List<String> targetingKeys;
  private String app;
  /**
   * Version bounds are compared against the app's version code in
   * AnnouncementListFragment.refresh, where a value of 0 or below leaves that side unbounded.
   */
  private int minVersionCode;
  private int maxVersionCode;
  private Date releaseDate;

  private String actionType;
  /**
   * Language-code keyed maps, where the "en" entry is the fallback read by the localized getters
   * and the source text sent by translate.
   */
  private Map<String, String> titles;
  private Map<String, String> messages;
  private Map<String, String> imageUrls;
  private Map<String, String> actionValues;
  private boolean showTitleOnImage;
  private String titleColor;
  private String backgroundColor;

  /**
   * Returns null for a null snapshot or when mapping yields null, so callers such as
   * AnnouncementListFragment.refresh can skip those documents.
   */
  public static Announcement toObject(DocumentSnapshot snapshot) {
    if (snapshot == null) {
      return null;
    }
    Announcement announcement = snapshot.toObject(Announcement.class);
    if (announcement == null) {
      return null;
    }
    // The reference is attached after mapping so later calls can read the document id and write
    // translations back to the same document.
    announcement.mDocumentReference = snapshot.getReference();
    return announcement;
  }

  /**
   * Throws NullPointerException on an instance not built by toObject, since only that method sets
   * the reference.
   */
  public String getAnnouncementId() {
    return this.mDocumentReference.getId();
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public boolean isActive() {
    return isActive;
  }

  public void setActive(boolean active) {
    isActive = active;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public List<String> getTargetingKeys() {
    return targetingKeys;
  }

  public void setTargetingKeys(List<String> targetingKeys) {
    this.targetingKeys = targetingKeys;
  }

  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public int getMinVersionCode() {
    return minVersionCode;
  }

  public void setMinVersionCode(int minVersionCode) {
    this.minVersionCode = minVersionCode;
  }

  public int getMaxVersionCode() {
    return maxVersionCode;
  }

  public void setMaxVersionCode(int maxVersionCode) {
    this.maxVersionCode = maxVersionCode;
  }

  public Date getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(Date releaseDate) {
    this.releaseDate = releaseDate;
  }

  public String getActionType() {
    return actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public Map<String, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<String, String> titles) {
    this.titles = titles;
  }

  public Map<String, String> getMessages() {
    return messages;
  }

  public void setMessages(Map<String, String> messages) {
    this.messages = messages;
  }

  public Map<String, String> getImageUrls() {
    return imageUrls;
  }

  public void setImageUrls(Map<String, String> imageUrls) {
    this.imageUrls = imageUrls;
  }

  public Map<String, String> getActionValues() {
    return actionValues;
  }

  public void setActionValues(Map<String, String> actionValues) {
    this.actionValues = actionValues;
  }

  public boolean isShowTitleOnImage() {
    return showTitleOnImage;
  }

  public void setShowTitleOnImage(boolean showTitleOnImage) {
    this.showTitleOnImage = showTitleOnImage;
  }

  public String getTitleColor() {
    return titleColor;
  }

  public void setTitleColor(String titleColor) {
    this.titleColor = titleColor;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  // Custom

  public String getLocalizedTitle() {
    // Looks up the device language first, then "en"; for example, with language "fr" and titles
    // {"en": "Hi"} the text "Hi" is returned. A null map returns null directly, and when neither
    // key exists, null is passed on to Strings.formatLineBreak.
    if (this.titles == null) {
      return null;
    }
    String lang = CommonUtils.getLanguageCode();
    String title = titles.get(lang);
    if (title == null) {
      title = titles.get("en");
    }
    return Strings.formatLineBreak(title);
  }

  /**
   * Same language-then-"en" lookup as getLocalizedTitle, applied to messages, with the result also
   * passed through Strings.formatLineBreak.
   */
  public String getLocalizedMessage() {
    if (this.messages == null) {
      return null;
    }
    String lang = CommonUtils.getLanguageCode();
    String message = messages.get(lang);
    if (message == null) {
      message = messages.get("en");
    }
    return Strings.formatLineBreak(message);
  }

  /**
   * Same language-then-"en" lookup, but the URL is returned as stored, without line-break
   * formatting.
   */
  public String getLocalizedImageUrl() {
    if (this.imageUrls == null) {
      return null;
    }
    String lang = CommonUtils.getLanguageCode();
    String imageUrl = imageUrls.get(lang);
    if (imageUrl == null) {
      imageUrl = imageUrls.get("en");
    }
    return imageUrl;
  }

  /**
   * Same language-then-"en" lookup for the action value, returned as stored.
   */
  public String getLocalizedActionValue() {
    if (this.actionValues == null) {
      return null;
    }
    String lang = CommonUtils.getLanguageCode();
    String actionValue = actionValues.get(lang);
    if (actionValue == null) {
      actionValue = actionValues.get("en");
    }
    return actionValue;
  }

  /**
   * True when a map has a non-empty "en" entry but an empty or missing entry for the device
   * language, checking titles first and then messages. For example, with language "ja" and titles
   * {"en": "News"}, titles.get("ja") is null, so the result is true; once translate has stored
   * non-empty "ja" texts it becomes false.
   */
  public boolean needsTranslation() {
    String lang = CommonUtils.getLanguageCode();
    // Titles
    if (titles != null
        && !TextUtils.isEmpty(titles.get("en"))
        && TextUtils.isEmpty(titles.get(lang))) {
      return true;
    }
    // Messages
    return messages != null
        && !TextUtils.isEmpty(messages.get("en"))
        && TextUtils.isEmpty(messages.get(lang));
  }

  /**
   * Skips the service call only when titles and messages both already hold non-empty "en" and
   * device-language entries; otherwise both English texts are translated together, even if one of
   * them already has a translation.
   */
  public void translate(final BooleanCallback callback) {
    String lang = CommonUtils.getLanguageCode();
    // Titles
    if (titles != null
        && !TextUtils.isEmpty(titles.get("en"))
        && !TextUtils.isEmpty(titles.get(lang))) {
      if (this.messages != null
          && !TextUtils.isEmpty(messages.get("en"))
          && !TextUtils.isEmpty(messages.get(lang))) {
        callback.done(true, null);
        return;
      }
    }

    // Missing English text is sent as an empty string so the list always has two items, the title
    // at index 0 and the message at index 1, matching the indexes read in onSuccess.
    String title = (titles == null || titles.get("en") == null) ? "" : titles.get("en");
    String message = (messages == null || messages.get("en") == null) ? "" : messages.get("en");
    final List<String> texts = List.of(title, message);

    TextTranslator.getInstance().translateTexts(texts, lang, new TranslateCallback() {
      @Override
      public void onSuccess(List<String> translations, String detectedSourceLanguageCode) {
        // Guards the fixed index 0 and 1 reads below against a reply with a different item count.
        if (translations.size() != texts.size()) {
          callback.done(false, new Exception("Internal error: Mismatched field and text count"));
          return;
        }

        // Titles
        if (!TextUtils.isEmpty(translations.get(0))) {
          // An empty translation is skipped, so it never overwrites the map entry or the stored
          // document field.
          titles.put(lang, translations.get(0));
          // The dotted field path, for example "titles.ja", updates only the nested entry for this
          // language and leaves the other languages in the document as they are.
          String titleField = "titles." + lang;
          mDocumentReference.update(titleField, translations.get(0));
        }

        // Messages
        if (!TextUtils.isEmpty(translations.get(1))) {
          messages.put(lang, translations.get(1));
          String messageField = "messages." + lang;
          mDocumentReference.update(messageField, translations.get(1));
        }
        // The document updates are started but not awaited; success is reported once the in-memory
        // maps hold the new text, so screens can re-read the localized getters right away.
        callback.done(true, null);
      }

      @Override
      public void onError(Exception e) {
        callback.done(false, e);
      }
    });
  }

}
