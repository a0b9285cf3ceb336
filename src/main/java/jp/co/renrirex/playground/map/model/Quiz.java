/*
 * Wraps one quiz document's raw field map in typed, null-tolerant accessors, so callers can ask
 * for the question, a choice by index, the correct choice, and whether the quiz can be answered at
 * all. The constructor filters the data once. Every choice accessor then goes through getChoice
 * and asString. getChoice turns a missing list or an out-of-range index into null, and asString
 * turns any non-string value into null. The point is the only mutable state, and callers overwrite
 * it with setPoint.
 */
package jp.co.renrirex.playground.map.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Quiz document of an event's "quizzes" collection, built from the document id and data. Choices
 * are maps {id: "A", answer: "...", correct: true|false} in display order.
 * <p>
 * The point a correct answer earns comes from the course (its quizzes entry {quiz, point}) and is
 * set with setPoint; until then it is the document's own "point", or 0.
 */
public class Quiz {

    public static final String FIELD_QUESTION = "question";
    public static final String FIELD_EXPLANATION = "explanation";
    public static final String FIELD_IMAGE_URL = "imageUrl";
    public static final String FIELD_CHOICES = "choices";
    public static final String FIELD_POINT = "point";

    public static final String CHOICE_ID = "id";
    public static final String CHOICE_ANSWER = "answer";
    public static final String CHOICE_CORRECT = "correct";

    private final String id;
    private final String question;
    private final String explanation;
    private final String imageUrl;
    private final List<Map<String, Object>> choices;
    /**
     * Not final because setPoint replaces it. It stays 0 when data is null, because the
     * constructor returns before reading it.
     */
    private int point;

    @SuppressWarnings("unchecked")
    public Quiz(String id, Map<String, Object> data) {
        this.id = id;
        // A null map leaves every text field and the choice list null, so isValid is false and
        // every choice lookup returns null.
        if (data == null) {
            question = null;
            explanation = null;
            imageUrl = null;
            choices = null;
            return;
        }
        question = asString(data.get(FIELD_QUESTION));
        explanation = asString(data.get(FIELD_EXPLANATION));
        imageUrl = asString(data.get(FIELD_IMAGE_URL));
        final Object choicesValue = data.get(FIELD_CHOICES);
        // Entries that are not maps are dropped, so choice indices count only the kept maps: a
        // list [map A, "x", map B] gives A index 0 and B index 1. A choices value that is not a
        // list leaves choices null.
        if (choicesValue instanceof List) {
            final List<Map<String, Object>> list = new ArrayList<>();
            for (Object choice : (List<Object>) choicesValue) {
                if (choice instanceof Map) {
                    list.add((Map<String, Object>) choice);
                }
            }
            choices = list;
        } else {
            choices = null;
        }
        final Object pointValue = data.get(FIELD_POINT);
        // Any numeric type is accepted and truncated by intValue, so a stored 2.9 becomes 2. A
        // missing or non-numeric value gives 0.
        point = pointValue instanceof Number ? ((Number) pointValue).intValue() : 0;
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the held list itself, not a copy, or null when the document had no list.
     */
    public List<Map<String, Object>> getChoices() {
        return choices;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * The choice's id ("A", "B", ...), or null for an index out of range.
     */
    public String getChoiceId(int index) {
        final Map<String, Object> choice = getChoice(index);
        return choice != null ? asString(choice.get(CHOICE_ID)) : null;
    }

    public String getChoiceAnswer(int index) {
        final Map<String, Object> choice = getChoice(index);
        return choice != null ? asString(choice.get(CHOICE_ANSWER)) : null;
    }

    /**
     * Only a choice stored with correct == true is correct.
     */
    public boolean isCorrect(int index) {
        final Map<String, Object> choice = getChoice(index);
        // Boolean.TRUE.equals also rejects a missing value and the string "true".
        return choice != null && Boolean.TRUE.equals(choice.get(CHOICE_CORRECT));
    }

    /**
     * Index of the first correct choice, or -1.
     */
    private int getCorrectIndex() {
        if (choices == null) {
            return -1;
        }
        // Stops at the first match, so when several choices are marked correct the earliest wins;
        // isValid rejects such a quiz.
        for (int i = 0; i < choices.size(); i++) {
            if (isCorrect(i)) {
                return i;
            }
        }
        return -1;
    }

    public String getCorrectChoiceId() {
        final int index = getCorrectIndex();
        return index >= 0 ? getChoiceId(index) : null;
    }

    public String getCorrectAnswer() {
        final int index = getCorrectIndex();
        return index >= 0 ? getChoiceAnswer(index) : null;
    }

    /**
     * Answerable: a question and at least one choice, every choice with an id and an answer, and
     * exactly one of them correct (the editor stores one correct choice).
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(question) || choices == null || choices.isEmpty()) {
            return false;
        }
        int numCorrect = 0;
        // Keeps checking after a correct choice is found, so a second correct choice or a blank id
        // later in the list still fails.
        for (int i = 0; i < choices.size(); i++) {
            if (TextUtils.isEmpty(getChoiceId(i)) || TextUtils.isEmpty(getChoiceAnswer(i))) {
                return false;
            }
            if (isCorrect(i)) {
                numCorrect++;
            }
        }
        return numCorrect == 1;
    }

    private Map<String, Object> getChoice(int index) {
        if (choices == null || index < 0 || index >= choices.size()) {
            return null;
        }
        return choices.get(index);
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }
}
