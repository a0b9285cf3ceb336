/*
 * Holds the state of one course run and derives its status, time and score on demand instead of
 * storing them. The four dates decide the status, and the punch list drives every count, pause and
 * score method. The course settings (type, time limit, penalty) decide which scoring rules apply.
 * Every method that reads or changes the punch list is synchronized on the run, so a punch added
 * during play cannot disturb a score or time being computed; getPunches hands out a copy for the
 * same reason. Nothing is cached, so each getScore or getDurationSecsInt call recomputes from
 * scratch.
 */
package jp.co.renrirex.playground.map.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.map.firestore.Activity;
import jp.co.renrirex.playground.map.symbol.Spot;

/**
 * The player's run of a course, kept in memory while playing and mirrored into an Activity record
 * by DataManager.
 * <p>
 * The status follows from the dates: no start date is READY, a start date RUNNING, a finish date
 * FINISHED and a cancel date CANCELLED. Time, score and counters are computed from the dates and
 * the punches:
 * <ul>
 * <li>duration: from the start to the finish (or cancel, or now) less the paused time, where a
 * pause is either a pause at a spot (pauseStartDate to pauseEndDate of a punch) or a paused leg
 * (from a punch at a "legStart" spot to the next punch);</li>
 * <li>gross score: the points (numbers) of the punched controls, each spot once, except on point
 * courses, which have no points;</li>
 * <li>quiz score: the quiz points of all punches;</li>
 * <li>score: gross plus quiz, less penaltyPerMinute for every started minute over the course
 * time limit (courseDurationSecs), on courses other than point courses.</li>
 * </ul>
 */
public class Run {

    /**
     * getStatus never returns NONE; it reaches getStatusName only through the default branch,
     * which maps it to the activity's none status.
     */
    public enum Status {
        NONE,
        READY,
        RUNNING,
        FINISHED,
        CANCELLED
    }

    public enum LivePrivacy {
        UNKNOWN,
        EVERYONE,
        PRIVATE
    }

    private String activityId;
    private String courseId;
    private String courseType;
    private String categoryId;
    private String categoryName;
    private String eventId;
    private String eventName;
    private String country;
    private String subdivision;
    private String lv2division;
    private String userId;
    private int numControlSpots;
    private int courseDurationSecs;
    private int penaltyPerMinute;
    private int entryNumber;
    private int teamSize;
    private String locationTrackingMode;
    private String paceReferenceActivityId;
    private boolean autoPhotoCheckEnabled;
    private String source;
    /**
     * Starts as UNKNOWN, which getLivePrivacyName writes as null.
     */
    private LivePrivacy livePrivacy = LivePrivacy.UNKNOWN;
    private boolean isPublic;
    private boolean isPaid;
    private boolean isTest;

    private Date startDate;
    private Date finishDate;
    private Date cancelDate;
    /**
     * Accumulated by addDistanceMeters or replaced outright by setDistanceMeters.
     */
    private double distanceMeters;

    /**
     * Guarded by this run's monitor, since only synchronized methods touch it. Kept in the order
     * punches were added, which the leg-pause, latest-punch and once-per-spot logic rely on.
     */
    private final List<Punch> punches = new ArrayList<>();

    public Run() {
    }

    // Status

    public Status getStatus() {
        // Checked first, so a cancel date outranks a finish date when both are set; a run with a
        // start date and a finish date is FINISHED.
        if (cancelDate != null) {
            return Status.CANCELLED;
        }
        if (finishDate != null) {
            return Status.FINISHED;
        }
        if (startDate != null) {
            return Status.RUNNING;
        }
        return Status.READY;
    }

    /**
     * The status as stored in the activity's "status" field.
     */
    public String getStatusName() {
        switch (getStatus()) {
            case READY:
                return Activity.STATUS_READY;
            case RUNNING:
                return Activity.STATUS_RUNNING;
            case FINISHED:
                return Activity.STATUS_FINISHED;
            case CANCELLED:
                return Activity.STATUS_CANCELLED;
            default:
                return Activity.STATUS_NONE;
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    // Punches

    public synchronized void addPunch(Punch punch) {
        // Null punches are ignored, so loops below can call punch methods directly; a punch's spot
        // may still be null.
        if (punch != null) {
            punches.add(punch);
        }
    }

    /**
     * A copy of the punches in punch order.
     */
    public synchronized List<Punch> getPunches() {
        return new ArrayList<>(punches);
    }

    /**
     * The punched spots in punch order.
     */
    public synchronized List<Spot> getPunchedSpots() {
        // A punch without a spot adds a null entry here.
        final List<Spot> spots = new ArrayList<>();
        for (Punch punch : punches) {
            spots.add(punch.getSpot());
        }
        return spots;
    }

    /**
     * The latest punch of this spot object, or null when it has not been punched.
     */
    public synchronized Punch getPunch(Spot spot) {
        if (spot == null) {
            return null;
        }
        // Searches backwards, so a spot punched more than once returns its latest punch. It
        // compares by reference, so an equal but distinct Spot object is not found.
        for (int i = punches.size() - 1; i >= 0; i--) {
            if (punches.get(i).getSpot() == spot) {
                return punches.get(i);
            }
        }
        return null;
    }

    public synchronized Punch getLastPunch() {
        return punches.isEmpty() ? null : punches.get(punches.size() - 1);
    }

    /**
     * Punches of control spots (start and finish are not counted).
     */
    public synchronized int getNumPunchedControlSpots() {
        int count = 0;
        for (Punch punch : punches) {
            if (isControl(punch)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Control punches made at the spot, i.e. not skipped by hand.
     */
    public synchronized int getNumActualPunches() {
        int count = 0;
        for (Punch punch : punches) {
            if (isControl(punch) && !punch.isSkipped()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when any spot was skipped (punched by hand) in this run.
     */
    public synchronized boolean isSkipped() {
        for (Punch punch : punches) {
            if (punch.isSkipped()) {
                return true;
            }
        }
        return false;
    }

    // Time

    /**
     * While running: paused at the last punched spot, or on a leg that a "legStart" spot paused.
     */
    public synchronized boolean isPaused() {
        if (getStatus() != Status.RUNNING) {
            return false;
        }
        final Punch last = getLastPunch();
        if (last == null) {
            return false;
        }
        return last.isPausedAtSpot() || Spot.OPTION_PAUSE_LEG_START.equals(last.getPause());
    }

    /**
     * Run time in whole seconds: from the start to the finish, cancel or now, less paused time.
     * 0 before the start (including a mass start that has not begun).
     */
    public synchronized int getDurationSecsInt() {
        if (startDate == null) {
            return 0;
        }
        // A finish date wins over a cancel date. An unfinished run measures up to now, so the
        // value grows between calls.
        Date end = finishDate != null ? finishDate : cancelDate;
        if (end == null) {
            end = new Date();
        }
        // Paused time is clipped to the same end, so a pause still open counts only up to now.
        // Example: start 10:00, now 10:30, a legStart punch at 10:10 and the next punch at 10:15
        // give 30 − 5 = 25 minutes, or 1500 seconds.
        long millis = end.getTime() - startDate.getTime() - getPausedMillis(end);
        // Paused time at least as long as the elapsed time, or an end before the start, gives 0
        // rather than a negative time.
        if (millis <= 0) {
            return 0;
        }
        // Division drops the remainder, so 1999 ms counts as 1 second.
        return (int) (millis / 1000);
    }

    private long getPausedMillis(Date end) {
        long paused = 0;
        Date legPauseStart = null;
        // Relies on punch order: a leg pause opened by one punch is closed by the next punch that
        // has a timestamp.
        for (Punch punch : punches) {
            final Date time = punch.getTimestamp();
            // Closes the open leg pause before this punch may open a new one. Two legStart punches
            // in a row therefore pause from the first to the second, then onward from the second.
            // A punch without a timestamp leaves the leg pause open.
            if (legPauseStart != null && time != null) {
                paused += clippedMillis(legPauseStart, time, end);
                legPauseStart = null;
            }
            if (Spot.OPTION_PAUSE_LEG_START.equals(punch.getPause())) {
                legPauseStart = time;
            }
            if (punch.getPauseStartDate() != null) {
                // A spot pause with no end date is still running and counts up to end.
                final Date pauseEnd = punch.getPauseEndDate() != null ? punch.getPauseEndDate() : end;
                paused += clippedMillis(punch.getPauseStartDate(), pauseEnd, end);
            }
        }
        // A leg pause with no later timed punch is still running and counts up to end.
        if (legPauseStart != null) {
            paused += clippedMillis(legPauseStart, end, end);
        }
        return paused;
    }

    private static long clippedMillis(Date from, Date to, Date limit) {
        // Caps the interval at limit and floors it at 0. A pause ending after the run's end counts
        // only until the end, and one starting after it counts nothing.
        final long until = Math.min(to.getTime(), limit.getTime());
        return Math.max(0, until - from.getTime());
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public void addDistanceMeters(double meters) {
        distanceMeters += meters;
    }

    // Score

    /**
     * Points of the punched controls, each spot counted once. Point courses have none.
     */
    public synchronized int getGrossScore() {
        if (Course.TYPE_POINT.equals(courseType)) {
            return 0;
        }
        // Counts each spot id once, so a second punch of the same spot adds nothing. Punches whose
        // spot has a null id skip this check and add their number every time.
        final Set<String> counted = new HashSet<>();
        int score = 0;
        for (Punch punch : punches) {
            if (!isControl(punch)) {
                continue;
            }
            final String spotId = punch.getSpot().getSpotId();
            if (spotId != null && !counted.add(spotId)) {
                continue;
            }
            // The punch's number is its point value. getSpot is non-null here because isControl
            // checked it.
            score += punch.getNumber();
        }
        return score;
    }

    public synchronized int getQuizScore() {
        int score = 0;
        // Every punch counts, start and finish included, and a spot punched again adds its quiz
        // point again.
        for (Punch punch : punches) {
            score += punch.getQuizPoint();
        }
        return score;
    }

    /**
     * Penalty for time over the limit: every started minute costs penaltyPerMinute, so 61 seconds
     * over with 10 per minute costs 20. No penalty on point courses or without a limit.
     */
    public int getPenaltyScore() {
        // A limit or rate of 0 or less means no penalty at all.
        if (Course.TYPE_POINT.equals(courseType) || courseDurationSecs <= 0 || penaltyPerMinute <= 0) {
            return 0;
        }
        final int overSecs = getDurationSecsInt() - courseDurationSecs;
        if (overSecs <= 0) {
            return 0;
        }
        // Rounds up to whole minutes: 60 seconds over costs one minute, and 61 costs two.
        return ((overSecs + 59) / 60) * penaltyPerMinute;
    }

    public int getScore() {
        // Not clamped, so a large penalty can make the score negative.
        return getGrossScore() + getQuizScore() - getPenaltyScore();
    }

    private static boolean isControl(Punch punch) {
        return punch.getSpot() != null && punch.getSpot().getType() == Spot.Type.CONTROL;
    }

    // Live sharing

    public LivePrivacy getLivePrivacy() {
        return livePrivacy;
    }

    public void setLivePrivacy(LivePrivacy livePrivacy) {
        this.livePrivacy = livePrivacy;
    }

    /**
     * The value stored in the activity's "livePrivacy" field; null when unknown, which readers
     * take as shared with everyone.
     */
    public String getLivePrivacyName() {
        if (livePrivacy == LivePrivacy.EVERYONE) {
            return Activity.LIVE_PRIVACY_EVERYONE;
        }
        if (livePrivacy == LivePrivacy.PRIVATE) {
            return Activity.LIVE_PRIVACY_PRIVATE;
        }
        return null;
    }

    // Plain properties

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSubdivision() {
        return subdivision;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }

    public String getLv2division() {
        return lv2division;
    }

    public void setLv2division(String lv2division) {
        this.lv2division = lv2division;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getNumControlSpots() {
        return numControlSpots;
    }

    public void setNumControlSpots(int numControlSpots) {
        this.numControlSpots = numControlSpots;
    }

    public int getCourseDurationSecs() {
        return courseDurationSecs;
    }

    public void setCourseDurationSecs(int courseDurationSecs) {
        this.courseDurationSecs = courseDurationSecs;
    }

    public int getPenaltyPerMinute() {
        return penaltyPerMinute;
    }

    public void setPenaltyPerMinute(int penaltyPerMinute) {
        this.penaltyPerMinute = penaltyPerMinute;
    }

    public int getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(int entryNumber) {
        this.entryNumber = entryNumber;
    }

    public int getTeamSize() {
        return teamSize;
    }

    public void setTeamSize(int teamSize) {
        this.teamSize = teamSize;
    }

    public String getLocationTrackingMode() {
        return locationTrackingMode;
    }

    public void setLocationTrackingMode(String locationTrackingMode) {
        this.locationTrackingMode = locationTrackingMode;
    }

    public String getPaceReferenceActivityId() {
        return paceReferenceActivityId;
    }

    public void setPaceReferenceActivityId(String paceReferenceActivityId) {
        this.paceReferenceActivityId = paceReferenceActivityId;
    }

    public boolean isAutoPhotoCheckEnabled() {
        return autoPhotoCheckEnabled;
    }

    public void setAutoPhotoCheckEnabled(boolean autoPhotoCheckEnabled) {
        this.autoPhotoCheckEnabled = autoPhotoCheckEnabled;
    }

    /**
     * Where the run came from when not played live, e.g. "gpx"; null for live play.
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public boolean getIsTest() {
        return isTest;
    }

    public void setIsTest(boolean isTest) {
        this.isTest = isTest;
    }
}
