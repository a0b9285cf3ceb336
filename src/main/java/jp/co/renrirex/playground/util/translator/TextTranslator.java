/*
 * Sends a list of strings to a translation HTTP endpoint as one JSON POST and hands the translated
 * strings and a detected source language back through a TranslateCallback. A lazily created
 * singleton holds the API key from the default FirebaseApp, one OkHttp client, and a Handler on
 * the main looper. Every outcome is posted through that handler, so callbacks run on the main
 * thread. This includes errors raised before any request is sent. The request is enqueued
 * asynchronously through Firebase Performance's OkHttp wrapper.
 */
package jp.co.renrirex.playground.util.translator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextTranslator {

    // A run on this machine points it at the stand-in through playground.translator.endpoint.
    private static final String ENDPOINT_URL = System.getProperty("playground.translator.endpoint",
            "https://translation.googleapis.com/language/translate/v2?key=");
    /**
     * Built on the first getInstance call and kept for the process lifetime.
     */
    private static TextTranslator instance;
    private final String apiKey;
    private final OkHttpClient httpClient;
    private final Handler mainHandler;

    /**
     * FirebaseApp.getInstance throws if the default app is not initialised yet, so getInstance
     * must not be called before that.
     */
    private TextTranslator() {
        // Firebase から API Key を取得
        this.apiKey = FirebaseApp.getInstance().getOptions().getApiKey();
        this.httpClient = new OkHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads making the first call still build only one instance.
     */
    public static synchronized TextTranslator getInstance() {
        if (instance == null) {
            instance = new TextTranslator();
        }
        return instance;
    }

    /**
     * テキストリストを別言語へ翻訳
     *
     * @param texts          翻訳対象のテキスト
     * @param targetLanguage 翻訳先の言語コード（例："en", "ja"）
     * @param callback       結果を受け取るコールバック
     */
    public void translateTexts(
            @NonNull final List<String> texts,
            @NonNull final String targetLanguage,
            @NonNull final TranslateCallback callback) {

        // A null or empty key is reported through the callback instead of throwing, still on the
        // main thread.
        if (apiKey == null || apiKey.isEmpty()) {
            postError(callback, new IllegalStateException("API key not found"));
            return;
        }

        try {
            // リクエストボディを JSON 形式で作成
            JSONObject jsonBody = new JSONObject();
            // Each list element becomes one entry of q; the response's translations are read back
            // in the same order.
            jsonBody.put("q", new JSONArray(texts));
            jsonBody.put("target", targetLanguage);
            jsonBody.put("format", "text");

            RequestBody requestBody = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json")
            );

            Request request = new Request.Builder()
                    .url(ENDPOINT_URL + apiKey)
                    .post(requestBody)
                    .build();

            // OkHttp で非同期呼び出し
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            postError(callback, e);
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) {
                            // Only the status code goes into the message; the body and URL are
                            // left out.
                            if (!response.isSuccessful()) {
                                // URL に API Key が含まれるため、ステータスコードのみを渡す
                                postError(callback, new IOException("Unexpected code " + response.code()));
                                return;
                            }
                            try {
                                // レスポンスボディを読み取り
                                String respStr = response.body().string();
                                JSONObject responseJson = new JSONObject(respStr);
                                JSONArray translationsJson = responseJson
                                        .getJSONObject("data")
                                        .getJSONArray("translations");

                                List<String> translated = new ArrayList<>();
                                String detectedLang = null;

                                // An empty translations array yields an empty list. An entry
                                // lacking translatedText becomes "", so the output size matches
                                // the array length. If entries detect "en" and then "fr",
                                // detectedLang ends as "fr"; it stays null when no entry has it.
                                for (int i = 0; i < translationsJson.length(); i++) {
                                    JSONObject transObj = translationsJson.getJSONObject(i);
                                    translated.add(transObj.optString("translatedText", ""));

                                    // Source 検出言語があれば取得
                                    if (transObj.has("detectedSourceLanguage")) {
                                        detectedLang = transObj.getString("detectedSourceLanguage");
                                    }
                                }

                                // 成功コールバック（メインスレッドへ）
                                String finalDetectedLang = detectedLang;
                                postSuccess(callback, translated, finalDetectedLang);

                            } catch (Exception e) {
                                // Reached when the body is not JSON or lacks data or translations,
                                // and for exceptions from reading the body.
                                postError(callback, e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Catches failures while building the JSON or the request, such as an invalid URL,
            // before anything is enqueued.
            postError(callback, e);
        }
    }

    // 成功時のコールバック呼び出し
    private void postSuccess(
            @NonNull TranslateCallback callback,
            @NonNull List<String> translations,
            @Nullable String detectedLanguage) {
        // The same list object is passed through without copying, after the network thread has
        // finished with it.
        mainHandler.post(() -> callback.onSuccess(translations, detectedLanguage));
    }

    // エラー時のコールバック呼び出し
    private void postError(@NonNull TranslateCallback callback, @NonNull Exception e) {
        mainHandler.post(() -> callback.onError(e));
    }

    /**
     * Translates two English phrases to Japanese and logs the result or the error.
     */
    public static void test() {
        // List に含まれるテキストを日本語に翻訳
        List<String> texts = Arrays.asList("Hello, world!", "How are you?");

        TextTranslator translator = TextTranslator.getInstance();
        translator.translateTexts(texts, "ja", new TranslateCallback() {
            @Override
            public void onSuccess(List<String> translations, String detectedLanguage) {
                Log.d("Translate", "結果: " + translations);
                Log.d("Translate", "検出言語: " + detectedLanguage);
            }

            @Override
            public void onError(Exception e) {
                Log.e("Translate", "エラー", e);
            }
        });

    }
}
