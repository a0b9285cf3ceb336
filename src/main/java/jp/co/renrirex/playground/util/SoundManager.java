/*
 * Plays short sound effects from one shared SoundPool. The instance is created once, and its
 * constructor loads the three clips and keeps their IDs. The punch sound picks the long or short
 * clip from a user preference, and every play goes through playSound, which turns a repeat count
 * into a loop count.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;

/*
 * 効果音（短いもの）はSEとして実装させるとよい。
 */
public class SoundManager {
    private static SoundManager sInstance;

    private final Context mContext;
    private final SoundPool mSoundPool;
    // パンチ音（短）
    private final int mShortPunchSoundId;
    // パンチ音（長）
    private final int mLongPunchSoundId;
    // エラー音
    private final int mErrorSoundId;

    private SoundManager(Context context) {
        mContext = context;

        // One stream at most, so only one of these effects sounds at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // パンチ音（短）
        mShortPunchSoundId = mSoundPool.load(context, R.raw.sound_siac, 1);
        // パンチ音（長）
        mLongPunchSoundId = mSoundPool.load(context, R.raw.sound_chime_02, 1);
        // エラー音
        mErrorSoundId = mSoundPool.load(context, R.raw.sound_error, 1);
    }

    /**
     * The first caller's context is kept for the life of the process, and later contexts are
     * ignored.
     */
    public static synchronized SoundManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundManager(context);
        }
        return sInstance;
    }

    public void playPunchSound() {
        // A preference of 0 selects the long punch sound; every other value selects the short one.
        int type = RenriRexPreferences.getInstance().getPunchSoundType();
        // 0 は長いパンチ音
        if (type == 0) {
            playLongPunchSound();
        } else {
            playShortPunchSound();
        }
    }

    public void playLongPunchSound() {
        playSound(mLongPunchSoundId, 4);
    }

    public void playShortPunchSound() {
        playSound(mShortPunchSoundId, 1);
    }

    public void playErrorSound(int repeatTimes) {
        playSound(mErrorSoundId, repeatTimes);
    }

    private void playSound(int soundId, int repeatTimes) {
        // SoundPool counts extra loops, not total plays, so repeatTimes 4 gives loop 3 and four
        // plays. Zero or negative repeatTimes clamps to 0 and still plays once.
        int loop = repeatTimes - 1;
        if (loop < 0) {
            loop = 0;
        }
        mSoundPool.play(soundId, 0.5f, 0.5f, 0, loop, 1.0f);
    }
}
