/*
 * Holds one punch of a run: the spot, its counting number, the player's position, run distance,
 * time and whether it was skipped are fixed at construction, while split time, pause, photo, visit
 * reference, quiz, check and team fields are filled in later through setters. Two values are
 * derived rather than stored: the player's distance from the spot, and the length of a pause at
 * the spot, both worked out from the fields on each call. The class does no synchronization and no
 * validation, so callers decide when and in what order setters run.
 */
package jp.co.renrirex.playground.map.model;

import android.location.Location;

import com.google.firebase.firestore.DocumentReference;

import java.util.Date;

import jp.co.renrirex.playground.map.symbol.Spot;

/**
 * One visit of a spot during a run: which spot, where the player was, the run distance and time at
 * that moment, and what happened there afterwards (photo, quiz answer, pause, checks). Saved as a
 * visit document; visitRef points at it once it is known.
 * <p>
 * number is the value the visit counts with: the spot number (the control's points on score
 * courses) or, for team visits, the visit score.
 */
public class Punch {

    /**
     * These six are final, so a punch's identity and position can't change after construction;
     * everything below them can.
     */
    private final Spot spot;
    private final int number;
    private final Location userLocation;
    private final double distance;
    private final Date timestamp;
    private final boolean skipped;

    /**
     * Until a setter runs, these hold Java defaults (0, null, false), so an unset split reads as 0
     * seconds and an unset quiz as not correct with 0 points.
     */
    private int splitSecs;
    private String pause;
    /**
     * Start and end together drive isPausedAtSpot and getSpotPauseMillis: only a start means the
     * pause is still running, both mean it ended.
     */
    private Date pauseStartDate;
    private Date pauseEndDate;
    private String imageUrl;
    private DocumentReference visitRef;

    private String quizAnswer;
    private boolean quizCorrect;
    private int quizPoint;

    /**
     * The check fields are plain holders; no method here reads or relates them.
     */
    private String checkStatus;
    private String checkMemo;
    private String checkUserId;
    private Date checkDate;
    private boolean autoCheckEnabled;
    private double autoCheckScore;
    private String autoCheckExplanation;
    private Date autoCheckDate;

    // Team punch lists
    private String userId;
    private String userName;
    /**
     * Defaults to false, so a team punch counts unless a caller marks it.
     */
    private boolean invalid;

    /**
     * @param spot         the punched spot
     * @param number       spot number or visit score
     * @param userLocation where the player was, or null when unknown (e.g. a forced visit)
     * @param distance     run distance in meters at the moment of the punch
     * @param timestamp    when the spot was punched
     * @param skipped      punched by hand without being at the spot
     */
    public Punch(Spot spot, int number, Location userLocation, double distance, Date timestamp, boolean skipped) {
        // Stored without null checks; a null spot or location is allowed, and getUserDistance
        // treats either as unknown.
        this.spot = spot;
        this.number = number;
        this.userLocation = userLocation;
        this.distance = distance;
        this.timestamp = timestamp;
        this.skipped = skipped;
    }

    public Spot getSpot() {
        return spot;
    }

    public int getNumber() {
        return number;
    }

    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * Distance in meters between the player and the spot when punching; 0 when either position is
     * unknown.
     */
    public double getUserDistance() {
        // Either position missing yields 0, the same value as standing exactly on the spot, so
        // callers cannot tell the two apart from the result alone.
        if (userLocation == null || spot == null) {
            return 0;
        }
        final Location spotLocation = spot.getLocation();
        if (spotLocation == null) {
            return 0;
        }
        // distanceTo gives meters as a float, widened here to double.
        return userLocation.distanceTo(spotLocation);
    }

    public double getDistance() {
        return distance;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Run time in whole seconds at the moment of the punch.
     */
    public int getSplitSecs() {
        // Stays 0 until setSplitSecs is called, so a 0 may also mean the split was never set.
        return splitSecs;
    }

    public void setSplitSecs(int splitSecs) {
        this.splitSecs = splitSecs;
    }

    /**
     * The spot's pause option at punch time: "legStart", "legEnd", "spot" or null.
     */
    public String getPause() {
        return pause;
    }

    public void setPause(String pause) {
        this.pause = pause;
    }

    public Date getPauseStartDate() {
        return pauseStartDate;
    }

    public void setPauseStartDate(Date pauseStartDate) {
        this.pauseStartDate = pauseStartDate;
    }

    public Date getPauseEndDate() {
        return pauseEndDate;
    }

    public void setPauseEndDate(Date pauseEndDate) {
        this.pauseEndDate = pauseEndDate;
    }

    /**
     * A pause at this spot has begun and not yet ended.
     */
    public boolean isPausedAtSpot() {
        // An end date without a start date also yields false.
        return pauseStartDate != null && pauseEndDate == null;
    }

    /**
     * Milliseconds of the pause at this spot up to now (or to its end).
     */
    public long getSpotPauseMillis(Date now) {
        // With no start the result is 0 whatever now is, so now may be null in that case.
        if (pauseStartDate == null) {
            return 0;
        }
        // A running pause is measured up to now, which must then be non-null; e.g. a start at
        // 10:00:00 and now at 10:02:30 give 150000 ms.
        final Date end = pauseEndDate != null ? pauseEndDate : now;
        // The floor at 0 keeps the result from going negative when the end, or now, lies before
        // the start.
        return Math.max(0, end.getTime() - pauseStartDate.getTime());
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DocumentReference getVisitRef() {
        return visitRef;
    }

    public void setVisitRef(DocumentReference visitRef) {
        // Null until the visit document is known, so code writing to the visit must check it
        // first.
        this.visitRef = visitRef;
    }

    /**
     * The chosen choice id ("A", "B", ...), or null when not answered.
     */
    public String getQuizAnswer() {
        return quizAnswer;
    }

    public void setQuizAnswer(String quizAnswer) {
        this.quizAnswer = quizAnswer;
    }

    public boolean isQuizCorrect() {
        return quizCorrect;
    }

    public void setQuizCorrect(boolean quizCorrect) {
        this.quizCorrect = quizCorrect;
    }

    /**
     * Points earned by the quiz answer: the quiz point when correct, 0 otherwise.
     */
    public int getQuizPoint() {
        return quizPoint;
    }

    public void setQuizPoint(int quizPoint) {
        // Stored as given; the setter does not look at isQuizCorrect, so callers keep the point
        // and the correctness flag consistent.
        this.quizPoint = quizPoint;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckMemo() {
        return checkMemo;
    }

    public void setCheckMemo(String checkMemo) {
        this.checkMemo = checkMemo;
    }

    public String getCheckUserId() {
        return checkUserId;
    }

    public void setCheckUserId(String checkUserId) {
        this.checkUserId = checkUserId;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public boolean isAutoCheckEnabled() {
        return autoCheckEnabled;
    }

    public void setAutoCheckEnabled(boolean autoCheckEnabled) {
        this.autoCheckEnabled = autoCheckEnabled;
    }

    public double getAutoCheckScore() {
        return autoCheckScore;
    }

    public void setAutoCheckScore(double autoCheckScore) {
        this.autoCheckScore = autoCheckScore;
    }

    public String getAutoCheckExplanation() {
        return autoCheckExplanation;
    }

    public void setAutoCheckExplanation(String autoCheckExplanation) {
        this.autoCheckExplanation = autoCheckExplanation;
    }

    public Date getAutoCheckDate() {
        return autoCheckDate;
    }

    public void setAutoCheckDate(Date autoCheckDate) {
        this.autoCheckDate = autoCheckDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Set on team punches that do not count (a repeated control, or after the team finished).
     */
    public boolean isInvalid() {
        // Read only as a stored flag; nothing here sets it from userId or the spot.
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }
}
