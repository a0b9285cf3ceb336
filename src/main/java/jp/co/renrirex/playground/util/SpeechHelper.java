/*
 * Builds spoken English phrases from localized string resources. getDurationString turns seconds
 * into minutes and seconds with singular or plural unit words. The sentence methods insert that
 * text, or a number, into format resources.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;

import java.util.Locale;

import jp.co.renrirex.playground.R;

public class SpeechHelper {

    /**
     * Uses the absolute value, so 125 and -125 both give "2 <minutes> 5 <seconds>". Whole minutes
     * drop the seconds part, so 60 gives "1 <minute>". Under a minute only seconds are given, so 0
     * gives "0 <seconds>" with the plural unit.
     */
    public static String getDurationString(Context context, int duration) {
        if (duration < 0) {
            duration = Math.abs(duration);
        }
        int minutes = duration / 60;
        int seconds = duration % 60;
        String ret;
        if (minutes <= 0) {
            ret = String.format(Locale.US, "%d %s",
                    seconds,
                    seconds == 1 ? context.getString(R.string.voice_second) : context.getString(R.string.voice_seconds)
            );
        } else if (seconds == 0) {
            ret = String.format(Locale.US, "%d %s",
                    minutes,
                    minutes == 1 ? context.getString(R.string.voice_minute) : context.getString(R.string.voice_minutes)
            );
        } else {
            ret = String.format(Locale.US, "%d %s %d %s",
                    minutes, minutes == 1 ? context.getString(R.string.voice_minute) : context.getString(R.string.voice_minutes),
                    seconds, seconds == 1 ? context.getString(R.string.voice_second) : context.getString(R.string.voice_seconds)
            );
        }
        return ret;
    }

    /**
     * Zero uses the tied sentence. A positive diff uses the behind format and a negative one the
     * ahead format. Both pass the unsigned duration, so the sign is expressed only by the choice
     * of sentence.
     */
    public static String getDiffSentence(Context context, int diff) {
        String sentence;
        if (diff == 0) {
            sentence = context.getString(R.string.voice_pace_diff_tied_sentence);
        } else {
            String differenceString = getDurationString(context, diff);
            if (diff > 0) {
                // 後れ
                sentence = String.format(Locale.US, context.getString(R.string.voice_pace_diff_behind_sentence_format), differenceString);
            } else {
                // リード
                sentence = String.format(Locale.US, context.getString(R.string.voice_pace_diff_ahead_sentence_format), differenceString);
            }
        }
        return sentence;
    }

    public static String getControlNumberSentence(Context context, int controlNumber) {
        // The control number is widened to long before being passed to the format resource.
        return String.format(Locale.US, context.getString(R.string.voice_control_number_sentence_format), (long) controlNumber);
    }

    public static String getElapsedTimeSentence(Context context, int timeSec) {
        return String.format(Locale.US, context.getString(R.string.voice_elapsed_time_sentence_format), getDurationString(context, timeSec));
    }
}
