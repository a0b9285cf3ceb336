package jp.co.renrirex.playground.map.model;

import android.text.TextUtils;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.translator.TextTranslator;
import jp.co.renrirex.playground.util.translator.TranslateCallback;

/**
 * Base of Firestore documents whose text fields can be shown in the device language.
 * <p>
 * A document may carry "contentLanguage" (the language its texts are written in) and
 * "translations", a map from a language code to a map from a field name to the translated text.
 * Translations fetched through {@link #translate} or the callback form of
 * {@link #getLocalizedTextForField(String, LocalizedTextCallback)} are kept on this object, written
 * back to the document as "translations.&lt;lang&gt;.&lt;field&gt;" when a reference is known,
 * and remembered for the process keyed by language and original text, so a fresh object built from
 * an older snapshot of the same document still finds them.
 * <p>
 * Subclasses name their translatable fields in {@link #getAllTranslationFields()}; each field is
 * read through its public getter (field "name" through getName()).
 */
public abstract class LocalizedDocument {

    public static final String FIELD_CONTENT_LANGUAGE = "contentLanguage";
    public static final String FIELD_TRANSLATIONS = "translations";

    /**
     * Receives one translated text, or the failure. Called on the main thread.
     */
    public interface LocalizedTextCallback {
        void onSuccess(String localizedText);

        void onFailure(Exception e);
    }

    /**
     * Process-wide memory of translations: "&lt;lang&gt;\u0000&lt;original text&gt;" to the translation.
     */
    private static final Map<String, String> sTranslationCache = new ConcurrentHashMap<>();

    private String contentLanguage;
    private Map<String, Map<String, String>> translations;
    private DocumentReference documentReference;

    /**
     * Names of the document fields that can be translated, e.g. {"name", "about"}.
     */
    protected abstract String[] getAllTranslationFields();

    public String getContentLanguage() {
        return contentLanguage;
    }

    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }

    public Map<String, Map<String, String>> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<String, Map<String, String>> translations) {
        this.translations = translations;
    }

    @Exclude
    public DocumentReference getDocumentReference() {
        return documentReference;
    }

    @Exclude
    public void setDocumentReference(DocumentReference documentReference) {
        this.documentReference = documentReference;
    }

    /**
     * The text of the field in the device language, from what is already known: the original
     * text when the device language is the content language (or the text is empty), otherwise a
     * stored or remembered translation. Null when no translation is known yet.
     */
    public String getLocalizedTextForField(String field) {
        final String original = getOriginalText(field);
        if (TextUtils.isEmpty(original)) {
            return original;
        }
        final String lang = CommonUtils.getLanguageCode();
        if (lang.equals(contentLanguage)) {
            return original;
        }
        return findTranslation(lang, field, original);
    }

    /**
     * Like {@link #getLocalizedTextForField(String)}, but asks the translator when no translation
     * is known. A known text is reported at once.
     */
    public void getLocalizedTextForField(final String field, final LocalizedTextCallback callback) {
        final String known = getLocalizedTextForField(field);
        if (known != null || TextUtils.isEmpty(getOriginalText(field))) {
            callback.onSuccess(known);
            return;
        }
        final String lang = CommonUtils.getLanguageCode();
        final List<String> fields = new ArrayList<>();
        fields.add(field);
        requestTranslations(lang, fields, new BooleanCallback() {
            @Override
            public void done(boolean ok, Exception e) {
                if (e != null) {
                    callback.onFailure(e);
                    return;
                }
                final String text = getLocalizedTextForField(field);
                if (!ok || text == null) {
                    callback.onFailure(new Exception("Failed to translate " + field));
                    return;
                }
                callback.onSuccess(text);
            }
        });
    }

    /**
     * Makes every non-empty translatable field available in the device language. Reports true at
     * once when nothing is missing (empty fields need nothing); otherwise sends the missing texts
     * to the translator in one request and reports its outcome.
     */
    public void translate(final BooleanCallback callback) {
        final String lang = CommonUtils.getLanguageCode();
        final List<String> missing = new ArrayList<>();
        for (String field : getAllTranslationFields()) {
            if (!TextUtils.isEmpty(getOriginalText(field)) && getLocalizedTextForField(field) == null) {
                missing.add(field);
            }
        }
        if (missing.isEmpty()) {
            callback.done(true, null);
            return;
        }
        requestTranslations(lang, missing, callback);
    }

    private void requestTranslations(final String lang, final List<String> fields,
                                     final BooleanCallback callback) {
        final List<String> texts = new ArrayList<>();
        for (String field : fields) {
            texts.add(getOriginalText(field));
        }
        TextTranslator.getInstance().translateTexts(texts, lang, new TranslateCallback() {
            @Override
            public void onSuccess(List<String> results, String detectedLanguage) {
                if (results == null || results.size() != texts.size()) {
                    callback.done(false, new Exception("Internal error: Mismatched field and text count"));
                    return;
                }
                final Map<String, Object> updates = new HashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    final String translated = results.get(i);
                    if (TextUtils.isEmpty(translated)) {
                        // Nothing came back for this text: show it as it is, and store nothing.
                        storeTranslation(lang, fields.get(i), texts.get(i), texts.get(i));
                        continue;
                    }
                    storeTranslation(lang, fields.get(i), texts.get(i), translated);
                    updates.put(FIELD_TRANSLATIONS + "." + lang + "." + fields.get(i), translated);
                }
                if (TextUtils.isEmpty(contentLanguage) && !TextUtils.isEmpty(detectedLanguage)) {
                    contentLanguage = detectedLanguage.toLowerCase(Locale.ROOT);
                    updates.put(FIELD_CONTENT_LANGUAGE, contentLanguage);
                }
                // The write is not awaited; the translation is usable at once.
                if (documentReference != null && !updates.isEmpty()) {
                    documentReference.update(updates);
                }
                callback.done(true, null);
            }

            @Override
            public void onError(Exception e) {
                callback.done(false, e);
            }
        });
    }

    private String findTranslation(String lang, String field, String original) {
        if (translations != null) {
            final Map<String, String> byField = translations.get(lang);
            if (byField != null) {
                final String text = byField.get(field);
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return sTranslationCache.get(cacheKey(lang, original));
    }

    private void storeTranslation(String lang, String field, String original, String translated) {
        if (translations == null) {
            translations = new HashMap<>();
        }
        Map<String, String> byField = translations.get(lang);
        if (byField == null) {
            byField = new HashMap<>();
            translations.put(lang, byField);
        }
        byField.put(field, translated);
        sTranslationCache.put(cacheKey(lang, original), translated);
    }

    private static String cacheKey(String lang, String original) {
        return lang + '\u0000' + original;
    }

    /**
     * Reads the field through its getter: "name" calls getName(). Non-string values are turned
     * into text; a field without a getter reads as null.
     */
    private String getOriginalText(String field) {
        if (TextUtils.isEmpty(field)) {
            return null;
        }
        final String getterName = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
        try {
            final Method getter = getClass().getMethod(getterName);
            final Object value = getter.invoke(this);
            return value != null ? value.toString() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
