/*
 * Receives translated strings and detected language, or the failure.
 */
package jp.co.renrirex.playground.util.translator;

import java.util.List;

public interface TranslateCallback {
    void onSuccess(List<String> translations, String detectedLanguage);
    void onError(Exception e);
}
