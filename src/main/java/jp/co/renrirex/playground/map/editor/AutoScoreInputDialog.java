/*
 * Builds and runs a modal dialog that collects auto-scoring options: a minimum and maximum score
 * per spot, an optional total, two switches and three weight sliders. showInputDialog fills the
 * widgets from RenriRexPreferences, then wires listeners so every change to the score fields or
 * switches recomputes the total-score hint through updateTotalScoreRange. The submit button is
 * rebound after the dialog is shown, so a failed check only shows a toast and leaves the dialog
 * open. Only when all checks pass are the values written back to preferences, handed to the
 * listener, and the dialog dismissed.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;

public class AutoScoreInputDialog {

    /**
     * Callbacks for the dialog's outcome: the submit path calls onInputSubmitted only after every
     * check passes and the values are saved, and the negative button calls onInputCancelled.
     */
    public interface InputDialogListener {

        /**
         * Called when the user submits the auto score input options.
         *
         * @param minScore          The minimum score.
         * @param maxScore          The maximum score.
         * @param totalScore        The total score.
         * @param allowDuplicates   Whether duplicates are allowed.
         * @param enableUnusedSpots Whether to assign unused spots.
         * @param weightDistance    The weight for spot distance.
         * @param weightCluster     The weight for spot cluster.
         * @param weightRandom      The weight for a random score.
         */
        void onInputSubmitted(int minScore, int maxScore, int totalScore,
                              boolean allowDuplicates, boolean enableUnusedSpots,
                              float weightDistance, float weightCluster, float weightRandom);

        /**
         * Called when the user cancels the auto score input dialog.
         */
        void onInputCancelled();

    }

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private AutoScoreInputDialog() {
        // no instantiation allowed
    }

    /**
     * Shows a dialog prompting the user for the auto scoring options.
     *
     * @param context                The context.
     * @param allSpotCount           The count of all spots.
     * @param currentControlCount    The count of the current control spots.
     * @param unusedSpotCount        The number of unused spots.
     * @param isPaidFeatureAvailable Whether the paid feature is available.
     * @param listener               The listener for the result.
     */
    public static void showInputDialog(final Context context,
                                       final int allSpotCount,
                                       int currentControlCount,
                                       int unusedSpotCount,
                                       boolean isPaidFeatureAvailable,
                                       final InputDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled with back or an outside touch, so the negative and submit
        // buttons are the ones that close it through this code.
        builder.setCancelable(false);
        builder.setTitle(R.string.auto_scoring);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The root is null because the view is handed to the builder rather than attached to a
        // parent here.
        final View dialogLayout = inflater.inflate(R.layout.dialog_auto_score_input, null);
        builder.setView(dialogLayout);

        final TextView textViewDescription =
                dialogLayout.findViewById(R.id.textViewDescription);
        final TextView textViewTargetSpots =
                dialogLayout.findViewById(R.id.textViewTargetSpots);
        final TextView textViewUnusedSpots =
                dialogLayout.findViewById(R.id.textViewUnusedSpots);
        final EditText editTextMinScore =
                dialogLayout.findViewById(R.id.editTextMinScore);
        final EditText editTextMaxScore =
                dialogLayout.findViewById(R.id.editTextMaxScore);
        final TextView textViewTotalScore =
                dialogLayout.findViewById(R.id.textViewTotalScore);
        final EditText editTextTotalScore =
                dialogLayout.findViewById(R.id.editTextTotalScore);
        final SwitchCompat switchAllowDuplicates =
                dialogLayout.findViewById(R.id.switchAllowDuplicates);
        final SwitchCompat switchAssignUnused =
                dialogLayout.findViewById(R.id.switchAssignUnused);
        final SeekBar seekBarDistance =
                dialogLayout.findViewById(R.id.seekBarDistance);
        final SeekBar seekBarCluster =
                dialogLayout.findViewById(R.id.seekBarCluster);
        final SeekBar seekBarRandom =
                dialogLayout.findViewById(R.id.seekBarRandom);

        // hide the description when the paid feature is available
        if (isPaidFeatureAvailable) {
            textViewDescription.setVisibility(View.GONE);
        }

        // Each weight slider snaps to 5 evenly spaced positions; see setDiscreteSeekBar.
        setDiscreteSeekBar(seekBarDistance, 5);
        setDiscreteSeekBar(seekBarCluster, 5);
        setDiscreteSeekBar(seekBarRandom, 5);

        final RenriRexPreferences prefs = RenriRexPreferences.getInstance();
        int minScore = prefs.getAutoScoreInputMinScore();
        int maxScore = prefs.getAutoScoreInputMaxScore();
        int totalScore = prefs.getAutoScoreInputTotalScore();
        // A stored value of 0 or less leaves the field blank instead of showing a number, so the
        // user sees an empty prompt rather than an unusable value.
        if (minScore > 0) {
            editTextMinScore.setText(String.valueOf(minScore));
        }
        if (maxScore > 0) {
            editTextMaxScore.setText(String.valueOf(maxScore));
        }
        if (totalScore > 0) {
            editTextTotalScore.setText(String.valueOf(totalScore));
        }
        switchAllowDuplicates.setChecked(prefs.getAutoScoreInputAllowDuplicates());
        switchAssignUnused.setChecked(prefs.getAutoScoreInputUnusedSpots());
        // Weights are stored as fractions and shown as progress scaled by 100; the submit handler
        // divides by 100 again, so 0.25 round-trips as progress 25.
        seekBarDistance.setProgress((int) (prefs.getAutoScoreInputWeightDistance() * 100));
        seekBarCluster.setProgress((int) (prefs.getAutoScoreInputWeightCluster() * 100));
        seekBarRandom.setProgress((int) (prefs.getAutoScoreInputWeightRandom() * 100));

        // Run once before the listeners are attached so the hint already reflects the prefilled
        // values when the dialog opens.
        updateTotalScoreRange(context, editTextMinScore, editTextMaxScore,
                switchAllowDuplicates, switchAssignUnused, allSpotCount, currentControlCount,
                textViewTotalScore);

        textViewTargetSpots.setText(
                context.getString(R.string.target_spots_for_auto_scoring)
                        + ": " + currentControlCount);
        textViewUnusedSpots.setText(
                context.getString(R.string.currently_unused_spots)
                        + ": " + unusedSpotCount);

        editTextMinScore.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotalScoreRange(context, editTextMinScore, editTextMaxScore,
                        switchAllowDuplicates, switchAssignUnused, allSpotCount, currentControlCount,
                        textViewTotalScore);
            }

        });

        editTextMaxScore.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotalScoreRange(context, editTextMinScore, editTextMaxScore,
                        switchAllowDuplicates, switchAssignUnused, allSpotCount, currentControlCount,
                        textViewTotalScore);
            }

        });

        switchAllowDuplicates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotalScoreRange(context, editTextMinScore, editTextMaxScore,
                        switchAllowDuplicates, switchAssignUnused, allSpotCount, currentControlCount,
                        textViewTotalScore);
            }

        });

        CompoundButton.OnCheckedChangeListener unusedSpotListener =
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // With the switch on, the target covers all spots; otherwise only the
                        // current control spots. This only relabels the count; the range is
                        // recomputed next.
                        int targetSpotCount = isChecked ? allSpotCount : currentControlCount;
                        textViewTargetSpots.setText(
                                context.getString(R.string.target_spots_for_auto_scoring)
                                        + ": " + targetSpotCount);

                        updateTotalScoreRange(context, editTextMinScore, editTextMaxScore,
                                switchAllowDuplicates, switchAssignUnused, allSpotCount, currentControlCount,
                                textViewTotalScore);
                    }

                };
        switchAssignUnused.setOnCheckedChangeListener(unusedSpotListener);

        // set the button texts
        builder.setPositiveButton(R.string.submit_button, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onInputCancelled();
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton returns the positive button only once the dialog has been shown, so show must
        // come before the rebinding below.
        dialog.show();

        // override click action of submit button
        Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same choice as the switch listener, e.g. 40 spots in all and 12 controls
                    // gives 40 with the switch on and 12 with it off.
                    int targetCount = switchAssignUnused.isChecked() ? allSpotCount : currentControlCount;

                    // Without the paid feature, at most 10 target spots can be auto-scored; 11 or
                    // more are rejected here before any field is read.
                    if (!isPaidFeatureAvailable && targetCount > 10) {
                        Toast.makeText(context,
                                R.string.organizer_subscription_is_necessary_for_auto_scoring,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (targetCount <= 0) {
                        Toast.makeText(context,
                                R.string.target_spots_not_available,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String minimumText = editTextMinScore.getText().toString().trim();
                    String maximumText = editTextMaxScore.getText().toString().trim();

                    // Blank fields are caught before parsing so they get a specific prompt instead
                    // of the generic numeric error from the catch block.
                    if (minimumText.isEmpty()) {
                        Toast.makeText(context,
                                R.string.enter_min_score_prompt,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (maximumText.isEmpty()) {
                        Toast.makeText(context,
                                R.string.enter_max_score_prompt,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int minimum = Integer.parseInt(minimumText);
                    // Both scores must lie in 1 to 999 inclusive; 0 or 1000 reuse the same prompt
                    // as an empty field.
                    if (minimum < 1 || 999 < minimum) {
                        Toast.makeText(context,
                                R.string.enter_min_score_prompt,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int maximum = Integer.parseInt(maximumText);
                    if (maximum < 1 || 999 < maximum) {
                        Toast.makeText(context,
                                R.string.enter_max_score_prompt,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    boolean isDuplicateAllowed = switchAllowDuplicates.isChecked();
                    boolean isUnassignedSpotAllowed = switchAssignUnused.isChecked();

                    // check that the score range can cover the target spots
                    if (isDuplicateAllowed) {
                        // With duplicates allowed, any range with maximum at least minimum can
                        // cover the spots, since scores may repeat.
                        if (maximum < minimum) {
                            Toast.makeText(context,
                                    R.string.max_score_must_be_at_least_min_score,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Without duplicates there are maximum - minimum + 1 distinct values for
                        // targetCount spots; e.g. minimum 10, maximum 12 gives 3 values, so 4
                        // spots fail because 2 < 3. Since targetCount is at least 1 here, this
                        // also rejects a maximum below the minimum.
                        if (maximum - minimum < targetCount - 1) {
                            Toast.makeText(context,
                                    R.string.unique_scores_not_possible,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // A single spot takes one score, so a range wider than one value is rejected
                    // even when duplicates are allowed.
                    if (targetCount == 1 && minimum != maximum) {
                        Toast.makeText(context,
                                R.string.unique_scores_not_possible,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String totalScoreText = editTextTotalScore.getText().toString().trim();
                    // An empty total becomes 0, which means no total is requested; only a positive
                    // total is checked against the sums below.
                    int totalScore = totalScoreText.isEmpty() ? 0 :
                            Integer.parseInt(totalScoreText);

                    // The allowed total range comes from ScoreCourseUtils using the same arguments
                    // as the on-screen hint, so the hint and this check agree for the same inputs.
                    int minSum = ScoreCourseUtils.calculateMinSum(
                            targetCount, minimum, maximum, isDuplicateAllowed);
                    int maxSum = ScoreCourseUtils.calculateMaxSum(
                            targetCount, minimum, maximum, isDuplicateAllowed);
                    if (totalScore > 0 && (totalScore < minSum || maxSum < totalScore)) {
                        Toast.makeText(context,
                                R.string.total_score_out_of_range,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Progress is divided by 100 to turn the slider into the weight passed to the
                    // listener, mirroring the scaling used when restoring.
                    float weightDistance = (float) seekBarDistance.getProgress() / 100f;
                    float weightCluster = (float) seekBarCluster.getProgress() / 100f;
                    float weightRandom = (float) seekBarRandom.getProgress() / 100f;

                    // Preferences are written only after all checks pass, so the next dialog opens
                    // prefilled with the last accepted input rather than a rejected one.
                    RenriRexPreferences preferences = RenriRexPreferences.getInstance();
                    preferences.setAutoScoreInputMinScore(minimum);
                    preferences.setAutoScoreInputMaxScore(maximum);
                    preferences.setAutoScoreInputTotalScore(totalScore);
                    preferences.setAutoScoreInputAllowDuplicates(isDuplicateAllowed);
                    preferences.setAutoScoreInputUnusedSpots(isUnassignedSpotAllowed);
                    preferences.setAutoScoreInputWeightDistance(weightDistance);
                    preferences.setAutoScoreInputWeightCluster(weightCluster);
                    preferences.setAutoScoreInputWeightRandom(weightRandom);

                    listener.onInputSubmitted(
                            minimum, maximum, totalScore,
                            isDuplicateAllowed, isUnassignedSpotAllowed,
                            weightDistance, weightCluster, weightRandom);
                    // Dismissed only after the listener has been called; every early return above
                    // keeps the dialog open for correction.
                    dialog.dismiss();
                } catch (NumberFormatException e) {
                    // Reached when a non-blank field does not parse as an int, such as a value too
                    // large for int; the dialog stays open.
                    Toast.makeText(context,
                            "Please enter valid numeric values.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Makes a slider snap to steps evenly spaced positions from 0 to its maximum by rewriting the
     * progress on every change.
     */
    private static void setDiscreteSeekBar(SeekBar seekBar, final int steps) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap the progress to the nearest of the given number of steps
                int newProgress = (int) (Math.round(((float) progress) / seekBar.getMax() * (steps - 1)) / ((float) (steps - 1)) * seekBar.getMax());
                // Setting the snapped value calls this listener again, but the snapped value maps
                // to itself, e.g. with a maximum of 100 and 5 steps, 37 gives 37/100*4 = 1.48,
                // rounds to 1, then 1/4*100 = 25, and 25 gives 25 again, so the update settles.
                seekBar.setProgress(newProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
    }

    /**
     * Refreshes the total-score hint from the current fields and switches, using the same target
     * count choice as the submit handler; it only changes the label and never blocks input.
     */
    private static void updateTotalScoreRange(Context context,
                                              EditText editTextMinScore, EditText editTextMaxScore,
                                              SwitchCompat switchAllowDuplicates, SwitchCompat switchAssignUnused,
                                              int allSpotCount, int currentControlCount,
                                              TextView textViewTotalRange) {
        // The label is reset first so every early return leaves a defined text: the plain title
        // while a field is empty.
        textViewTotalRange.setText(R.string.total_score_title);

        try {
            String minimumText = editTextMinScore.getText().toString().trim();
            String maximumText = editTextMaxScore.getText().toString().trim();
            if (minimumText.isEmpty() || maximumText.isEmpty()) {
                return;
            }

            // The untrimmed text is parsed here, so a value with surrounding spaces passes the
            // emptiness check but throws, and the catch restores the plain title.
            int minimum = Integer.parseInt(editTextMinScore.getText().toString());
            int maximum = Integer.parseInt(editTextMaxScore.getText().toString());

            // From here on, any return leaves the no-valid-value text, covering a zero score or a
            // minimum above the maximum.
            textViewTotalRange.setText(R.string.total_score_no_valid_value);
            if (minimum == 0 || maximum == 0 || minimum > maximum) {
                return;
            }

            boolean isDuplicateAllowed = switchAllowDuplicates.isChecked();

            int allSpotsTotalRangeMin = ScoreCourseUtils.calculateMinSum(
                    switchAssignUnused.isChecked() ? allSpotCount : currentControlCount,
                    minimum,
                    maximum,
                    isDuplicateAllowed);
            int allSpotsTotalRangeMax = ScoreCourseUtils.calculateMaxSum(
                    switchAssignUnused.isChecked() ? allSpotCount : currentControlCount,
                    minimum,
                    maximum,
                    isDuplicateAllowed);

            // The range is shown only when the computed minimum sum does not exceed the maximum
            // sum; otherwise the no-valid-value text remains.
            if (allSpotsTotalRangeMin <= allSpotsTotalRangeMax) {
                // Locale.US keeps the formatted numbers in ASCII digits whatever the device
                // locale.
                textViewTotalRange.setText(String.format(Locale.US,
                        context.getString(R.string.total_score_valid_range),
                        allSpotsTotalRangeMin,
                        allSpotsTotalRangeMax));
            }
        } catch (NumberFormatException e) {
            // A parse failure while typing falls back to the plain title rather than an error
            // text.
            textViewTotalRange.setText(R.string.total_score_title);
        }
    }

}
