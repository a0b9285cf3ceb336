/*
 * Wraps one Android TextToSpeech engine in a process-wide singleton built on the application
 * context, so no Activity is held. The engine is created lazily by ensureInit on the first call
 * that needs it, and onInit marks it ready and picks a language. setLanguageSafe also builds a
 * context whose resources resolve in the chosen language. speakPace and speakAutoPunch pass that
 * context to SpeechHelper, so the sentences match the voice. Speech calls are dropped silently
 * until the engine is ready, and an utterance error shuts down and rebuilds the engine.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.os.LocaleList;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import jp.co.renrirex.playground.R;

/**
 * TextToSpeech ラッパ（app コンテキスト固定）
 * - 単一インスタンス（applicationContext を保持）
 */
public class SpeechManager implements TextToSpeech.OnInitListener {
  /**
   * Volatile so that the double-checked locking in getInstance never hands out a half-built
   * instance to another thread.
   */
  private static volatile SpeechManager INSTANCE;

  private final Context mAppCtx;
  private TextToSpeech mTts;
  /**
   * Set only by onInit and cleared by shutdown; while false the speak and pause methods return at
   * once, so text sent before the engine callback is lost rather than queued.
   */
  private boolean mReady = false;
  /**
   * The language actually given to the engine, which falls back to English.
   */
  private Locale mCurrentLocale = Locale.ENGLISH;
  private Context mTtsStringsCtx;


  /**
   * Only the first caller's context is used, reduced to its application context; contexts passed
   * on later calls are ignored.
   */
  public static SpeechManager getInstance(Context context) {
    if (INSTANCE == null) {
      synchronized (SpeechManager.class) {
        if (INSTANCE == null) {
          INSTANCE = new SpeechManager(context.getApplicationContext());
        }
      }
    }
    return INSTANCE;
  }

  private SpeechManager(Context appCtx) {
    mAppCtx = appCtx;
    mTtsStringsCtx = mAppCtx; // 初期は app
  }

  private void ensureInit() {
    // Returns early while an engine exists; after shutdown sets it to null, the next call builds a
    // fresh engine.
    if (mTts != null) return;

    // ★ 常に applicationContext を使う（Activity に紐づかない）
    mTts = new TextToSpeech(mAppCtx, this);

    // Plays speech as media audio, so it follows the media volume.
    AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    mTts.setAudioAttributes(attrs);

    mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String s) {}
      @Override public void onDone(String s) {}
      @Override public void onError(String s) {
        // エラー時は再初期化
        reinit();
      }
    });
  }

  private void reinit() {
    shutdown();
    ensureInit();
    // Calls onInit with SUCCESS directly instead of waiting for the new engine's callback, so
    // mReady turns true at once and the language is applied to the new engine.
    onInit(TextToSpeech.SUCCESS);
  }

  @Override
  public void onInit(int status) {
    mReady = (status == TextToSpeech.SUCCESS);
    if (mReady) {
      // 初期言語（デバイス言語を安全に）
      setLanguageSafe(Locale.getDefault());
      mTts.setSpeechRate(1.0f);
      mTts.setPitch(1.0f);
    }
  }

  // === 準備 ===
  public synchronized void prepare() {
    ensureInit();
  }

  // === 言語 ===
  public void setLanguageSafe(Locale desired) {
    ensureInit();
    // The locale is kept only if the engine reports it available and its language is en, ja, fr or
    // pt. For example, Locale.GERMANY gives "de" and falls back to English even when a German
    // voice is installed.
    String lang = desired.getLanguage();
    if (isLanguageAvailable(desired) &&
            (lang.equals("en") || lang.equals("ja") || lang.equals("fr") || lang.equals("pt"))) {
      mTts.setLanguage(desired);
      mCurrentLocale = desired;
    } else {
      mTts.setLanguage(Locale.ENGLISH);
      mCurrentLocale = Locale.ENGLISH;
    }
    // 選択言語の文字列用コンテキストを作る
    Locale ro = new Locale(mCurrentLocale.getLanguage());
    Resources res = mAppCtx.getResources();
    Configuration conf = new Configuration(res.getConfiguration());
    conf.setLocale(ro);
    conf.setLocales(new LocaleList(ro));
    mTtsStringsCtx = mAppCtx.createConfigurationContext(conf);
  }

  public boolean isLanguageAvailable(Locale locale) {
    ensureInit();
    // Any of the three available codes counts; missing data or an unsupported language gives
    // false.
    int res = mTts.isLanguageAvailable(locale);
    return res == TextToSpeech.LANG_AVAILABLE
            || res == TextToSpeech.LANG_COUNTRY_AVAILABLE
            || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
  }

  public Locale getLanguage() {
    ensureInit();
    // Reads the locale from the engine's current voice, which can differ from mCurrentLocale.
    return mTts.getVoice().getLocale();
  }

  // === 発話（「今すぐ」vs「直後」だけ提供）===
  public void speakNow(String text) {
    ensureInit();
    if (!mReady) return;
    // 先頭に割り込み
    mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utt-now");
  }

  public void speakNext(String text) {
    ensureInit();
    if (!mReady) return;

    // ★ 毎回ユニークIDを生成
    String uid = "utt-" + System.nanoTime();
    mTts.speak(text, TextToSpeech.QUEUE_ADD, null, uid);
  }

  // 無音の間隔
  public void pauseMs(long ms) {
    ensureInit();
    if (!mReady) return;
    // The utterance ID depends only on the length, so repeated pauses of the same length share one
    // ID.
    mTts.playSilentUtterance(ms, TextToSpeech.QUEUE_ADD, "pause-" + ms);
  }

  // === 停止/破棄 ===
  public void stopAll() {
    if (mTts != null) {
      // Keeps the engine and mReady, unlike shutdown, so speech can resume without
      // re-initialising.
      mTts.stop(); // 即時：現在の発話を停止＆キューをクリア
    }
  }

  public void shutdown() {
    if (mTts != null) {
      // Each call has its own try, so a failing stop still lets shutdown run and the fields always
      // reset.
      try { mTts.stop(); } catch (Throwable ignore) {}
      try { mTts.shutdown(); } catch (Throwable ignore) {}
      mTts = null;
      mReady = false;
    }
  }

  // === 便利メソッド（ペース案内）===
  // 仕様：先頭のみ割り込み（直前の読み上げをカット）。
  //       それ以降（無音やテキスト）は QUEUE_ADD のまま。
  public void speakPace(int controlNumber, int diff, int elapsedTime) {
    // 1) 先頭だけ割り込み（QUEUE_FLUSH）
    String first = (controlNumber > 0)
            ? SpeechHelper.getControlNumberSentence(mTtsStringsCtx, controlNumber)
            : mTtsStringsCtx.getString(R.string.voice_finished_sentence);
    // A controlNumber of zero or less speaks the finished sentence instead of a control number; a
    // 300 ms silence then separates the diff and elapsed-time sentences.
    speakNow(first);            // ← QUEUE_FLUSH
    pauseMs(300);

    speakNext(SpeechHelper.getDiffSentence(mTtsStringsCtx, diff));       // ← QUEUE_ADD
    pauseMs(300);
    speakNext(SpeechHelper.getElapsedTimeSentence(mTtsStringsCtx, elapsedTime)); // ← QUEUE_ADD
  }

  // === オートパンチ用案内 ===
  public void speakAutoPunch(int controlNumber, int elapsedTime) {
    // With no control number, nothing is flushed and no pause is added, so the elapsed-time
    // sentence is only queued behind whatever is already playing.
    String first = (controlNumber > 0)
            ? SpeechHelper.getControlNumberSentence(mTtsStringsCtx, controlNumber)
            : null;
    if (first != null) {
      speakNow(first);
      pauseMs(300);
    }
    speakNext(SpeechHelper.getElapsedTimeSentence(mTtsStringsCtx, elapsedTime));
  }
}
