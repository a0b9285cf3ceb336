/*
 * Replays a list of GPX track points against a course's spots to rebuild a Run, picking one of
 * three replay strategies by course type. Each strategy turns every point into a Location, uses
 * its distance to the spots to decide when to start, punch, finish or cancel, and adds up distance
 * between consecutive points once a run exists. The shared mRun field is created by startRun, and
 * the other helpers read its status and punched spots, so a start must come before any punch. With
 * mCheckOnly set, the same decisions are made but nothing is sent to DataManager, so the caller
 * gets an unsaved Run.
 */
package jp.co.renrirex.playground.map.task;

import android.location.Location;

import io.ticofab.androidgpxparser.parser.domain.TrackPoint;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;

public class ImportGpxTask implements Callable<Run> {
    private final Event mEvent;
    private final Category mCategory;
    private final Course mCourse;
    private final Spot mStartSpot;
    private final Spot mFinishSpot;
    /**
     * Point courses read this list by index to find the spot that follows the last punch; free and
     * score courses scan all of it at every point.
     */
    private final List<Spot> mAllSpots;
    private final List<TrackPoint> mPoints;
    private final String mUserId;
    private final boolean mIsTest;
    private final boolean mCheckOnly;
    /**
     * Stays null until startRun and is never reset, so a second call() would continue from the
     * first call's state.
     */
    private Run mRun = null;

    public ImportGpxTask(Event event,
                         Category category,
                         Course course,
                         Spot startSpot,
                         Spot finishSpot,
                         List<Spot> allSpots,
                         String userId,
                         boolean isTest,
                         List<TrackPoint> points,
                         boolean checkOnly) {
        mEvent = event;
        mCategory = category;
        mCourse = course;
        mStartSpot = startSpot;
        mFinishSpot = finishSpot;
        mAllSpots = allSpots;
        mUserId = userId;
        mIsTest = isTest;
        mPoints = points;
        mCheckOnly = checkOnly;
    }

    @Override
    public Run call() throws Exception {
        // Any course that is neither point nor free type is replayed as a score course.
        if (mCourse.isPointType()) {
            return processPointCourse();
        } else if (mCourse.isFreeType()) {
            return processFreeCourse();
        } else {
            return processScoreCourse();
        }
    }

    /**
     * Visits spots strictly in list order, always aiming at the spot after the last punched one.
     * For start and control spots it keeps the in-range point nearest the spot while distances
     * shrink, then punches at that nearest point once a point is out of range or no closer.
     * Example with threshold 24 m and distances 30, 22, 15, 18: 22 and 15 become candidates, and
     * at 18 the spot is punched with the 15 m location. The finish is punched at the first
     * in-range point, without a nearest search.
     */
    private Run processPointCourse() {
        Location previousLocation = null;
        double closestDistance = Double.MAX_VALUE;
        Location closestLocation = null;
        for (TrackPoint trackPoint : mPoints) {
            Spot nextSpot = getNextSpot();
            Location location = new Location("location");
            location.setLatitude(trackPoint.getLatitude());
            location.setLongitude(trackPoint.getLongitude());
            location.setAltitude(trackPoint.getElevation());
            location.setTime(trackPoint.getTime().getMillis());

            double distance = location.distanceTo(nextSpot.getLocation());
            // The category's punch range is widened by 20%, so a 20 m range accepts points up to
            // 24 m away.
            boolean inPunchRange = distance <= (mCategory.getPunchRange() * 1.2);

            if (nextSpot.getType() == Spot.Type.START) {
                if (inPunchRange && distance < closestDistance) {
                    closestDistance = distance;
                    closestLocation = location;
                    // Keep approaching the spot; this point is neither saved nor counted yet
                    continue;
                } else {
                    if (closestLocation != null) {
                        // Approach points were skipped with continue, so previousLocation is still
                        // the point before the approach and the distance added below spans the
                        // whole approach.
                        startRun(closestLocation);
                        closestDistance = Double.MAX_VALUE;
                        closestLocation = null;
                    }
                }
            } else if (nextSpot.getType() == Spot.Type.CONTROL) {
                if (inPunchRange && distance < closestDistance) {
                    closestDistance = distance;
                    closestLocation = location;
                    continue;
                } else {
                    if (closestLocation != null) {
                        punchSpot(nextSpot, closestLocation);
                        closestDistance = Double.MAX_VALUE;
                        closestLocation = null;
                    }
                }
            } else if (nextSpot.getType() == Spot.Type.FINISH) {
                if (inPunchRange) {
                    // Breaking here keeps later points from being saved or counted; finishRun
                    // saves this last location itself.
                    finishRun(location, false);
                    break;
                }
            }

            // Points before the start is punched are neither uploaded nor added to the distance.
            if (mRun != null) {
                saveLocation(location);
                if (previousLocation != null) mRun.addDistanceMeters(location.distanceTo(previousLocation));
            }
            previousLocation = location;
        }

        // The track ended before the finish was reached, so the run is cancelled at the last
        // point; a candidate still pending for a spot is not punched.
        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            cancelRun(previousLocation);
        }

        return mRun;
    }

    /**
     * No order is imposed: at each point the nearest unpunched control in range is punched, and
     * the first such punch also creates the run, so its start date is the time of that control.
     * Start and finish spots are ignored here, and startRun, finishRun and cancelRun skip their
     * start and finish punches for free courses. At the end of the track a running run is finished
     * if at least one control was punched, otherwise cancelled.
     */
    private Run processFreeCourse() {
        Location previousLocation = null;
        for (TrackPoint trackPoint : mPoints) {
            Location location = new Location("location");
            location.setLatitude(trackPoint.getLatitude());
            location.setLongitude(trackPoint.getLongitude());
            location.setAltitude(trackPoint.getElevation());
            location.setTime(trackPoint.getTime().getMillis());

            double closestDistance = Double.MAX_VALUE;
            Spot closestSpot = null;
            for (Spot spot : mAllSpots) {
                // Skipping punched spots makes each control count once, even if the track passes
                // it again.
                if (isPunchedSpot(spot)) continue;

                double distance = location.distanceTo(spot.getLocation());
                boolean inPunchRange = distance <= (mCategory.getPunchRange() * 1.2);
                if (!inPunchRange) continue;

                if (spot.getType() == Spot.Type.CONTROL) {
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closestSpot = spot;
                    }
                }
            }

            if (closestSpot != null) {
                if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                    startRun(location);
                }
                punchSpot(closestSpot, location);
            }

            if (mRun != null) {
                saveLocation(location);
                if (previousLocation != null) mRun.addDistanceMeters(location.distanceTo(previousLocation));
            }
            previousLocation = location;
        }

        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            if (mRun.getNumPunchedControlSpots() > 0) {
                finishRun(previousLocation, false);
            } else {
                cancelRun(previousLocation);
            }
        }

        return mRun;
    }

    /**
     * The start must be reached first; after that the nearest in-range unpunched control or finish
     * is chosen at each point, and the finish only becomes eligible once at least one control has
     * been punched. Finish and controls compete by distance, so if a control lies at 8 m and the
     * finish at 12 m, the control is punched and the finish waits for a later point.
     */
    private Run processScoreCourse() {
        Location previousLocation = null;
        for (TrackPoint trackPoint : mPoints) {
            Location location = new Location("location");
            location.setLatitude(trackPoint.getLatitude());
            location.setLongitude(trackPoint.getLongitude());
            location.setAltitude(trackPoint.getElevation());
            location.setTime(trackPoint.getTime().getMillis());

            double closestDistance = Double.MAX_VALUE;
            Spot closestSpot = null;
            for (Spot spot : mAllSpots) {
                if (isPunchedSpot(spot)) continue;

                double distance = location.distanceTo(spot.getLocation());
                boolean inPunchRange = distance <= (mCategory.getPunchRange() * 1.2);
                if (!inPunchRange) continue;

                // Without a running run only start spots count, and the first one in list order
                // wins rather than the nearest.
                if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                    if (spot.getType() == Spot.Type.START) {
                        closestSpot = spot;
                        break;
                    }
                } else if (mRun.getStatus() == Run.Status.RUNNING) {
                    if (spot.getType() == Spot.Type.CONTROL) {
                        if (distance < closestDistance) {
                            closestDistance = distance;
                            closestSpot = spot;
                        }
                    } else if (spot.getType() == Spot.Type.FINISH) {
                        if (mRun.getNumPunchedControlSpots() > 0) {
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestSpot = spot;
                            }
                        }
                    }
                }
            }

            if (closestSpot != null) {
                if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                    if (closestSpot.getType() == Spot.Type.START) {
                        startRun(location);
                    }
                } else if (mRun.getStatus() == Run.Status.RUNNING) {
                    if (closestSpot.getType() == Spot.Type.FINISH) {
                        if (mRun.getNumPunchedControlSpots() > 0) {
                            finishRun(location, false);
                            // Breaking skips the save step below; finishRun uploads this location
                            // itself.
                            break;
                        }
                    } else {
                        punchSpot(closestSpot, location);
                    }
                }
            }

            if (mRun != null) {
                saveLocation(location);
                if (previousLocation != null) mRun.addDistanceMeters(location.distanceTo(previousLocation));
            }
            previousLocation = location;
        }

        // Score runs that never reach the finish are cancelled at the last point, which still
        // records a finish punch.
        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            cancelRun(previousLocation);
        }

        return mRun;
    }

    /**
     * Finds the last punched spot's index in mAllSpots and returns the next one: with five spots,
     * a last punch at index 2 gives index 3, and a last punch at index 4 gives null. With no
     * punches it returns the start spot.
     */
    private Spot getNextSpot() {
        Spot lastPunchedSpot = getLastPunchedSpot();
        if (lastPunchedSpot == null) {
            return mStartSpot;
        } else {
            int prevSpotIndex = mAllSpots.indexOf(lastPunchedSpot);
            if ((mAllSpots.size() - 1) <= prevSpotIndex) {
                return null;
            } else {
                return mAllSpots.get(prevSpotIndex + 1);
            }
        }
    }

    /**
     * Only builds a run when none exists, copying identifiers and settings from the course,
     * category and event and taking the start date from the point's GPS timestamp.
     */
    private void startRun(Location location) {
        if (mRun == null) {
            mRun = new Run();
            mRun.setCourseId(mCourse.getId());
            mRun.setCourseType(mCourse.getType());
            mRun.setCategoryId(mCategory.getId());
            mRun.setCategoryName(mCategory.getName());
            mRun.setEventId(mEvent.getId());
            mRun.setEventName(mEvent.getName());
            mRun.setCountry(mEvent.getCountry());
            mRun.setSubdivision(mEvent.getSubdivision());
            mRun.setUserId(mUserId);
            mRun.setNumControlSpots(mCourse.getNumControlSpots());
            // Minutes become seconds, so a 45-minute category gives 2700.
            mRun.setCourseDurationSecs(60 * mCategory.getDurationMinutes());
            mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());
            mRun.setStartDate(new Date(location.getTime()));
            mRun.setSource("gpx");
            mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());
            // Set private by default
            mRun.setLivePrivacy(Run.LivePrivacy.PRIVATE);
            // Hide from the public archives if the event requires entry, permissions or a view ticket
            mRun.setIsPublic(
                    !(mEvent.isEntryRequired() || mEvent.getPermissionsEnabled() || "view".equals(mEvent.getTicketRequired())));
            mRun.setIsPaid(mCategory.hasPaidItem());
            mRun.setIsTest(mIsTest);

            // The new run goes to DataManager before the start punch is recorded.
            if (!mCheckOnly) DataManager.getInstance().saveNewRun(mRun);

            if (!mCourse.isFreeType()) punchSpot(mStartSpot, location);
        }
    }

    /**
     * Acts only on a running run; the finish time is the point's timestamp, and every caller here
     * passes outOfCourse as false.
     */
    private void finishRun(Location location, boolean outOfCourse) {
        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            if (!mCourse.isFreeType()) {
                punchSpot(mFinishSpot, location, outOfCourse);
            }
            mRun.setFinishDate(new Date(location.getTime()));
            if (!mCheckOnly) {
                // Callers break out of their loops before their own save step, so the finishing
                // location is uploaded here.
                saveLocation(location);
                DataManager.getInstance().finishRun(mRun, null);
            }
        }
    }

    /**
     * Non-free courses still get a finish punch, but the run is marked with a cancel date instead
     * of a finish date and then stored through the same DataManager call.
     */
    private void cancelRun(Location location) {
        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            if (!mCourse.isFreeType()) {
                punchSpot(mFinishSpot, location);
            }
            mRun.setCancelDate(new Date(location.getTime()));
            if (!mCheckOnly) DataManager.getInstance().finishRun(mRun, null);
        }
    }

    private boolean punchSpot(Spot spot, Location location) {
        return punchSpot(spot, location, false);
    }

    /**
     * Returns false and records nothing if the spot is already punched. Requires mRun to exist;
     * the punch stores the distance so far, which excludes the current point's segment because
     * callers add it after punching.
     */
    private boolean punchSpot(Spot spot, Location location, boolean outOfCourse) {
        if (isPunchedSpot(spot)) return false;

        Punch punch = new Punch(spot, spot.getNumber(), location, mRun.getDistanceMeters(),
                                new Date(location.getTime()), outOfCourse);
        punch.setPause(spot.getPauseOption());
        mRun.addPunch(punch);
        if (!mCheckOnly) {
            DataManager.getInstance().savePunch(punch);
            DataManager.getInstance().updateRun(mRun, false);
        }

        return true;
    }

    /**
     * In check-only mode nothing is uploaded, while the Run still records punches and distance.
     */
    private void saveLocation(Location location) {
        if (mCheckOnly) return;

        DataManager.getInstance().uploadLocation(location, false, false, false);
    }

    /**
     * Before any run exists nothing counts as punched; the check relies on the punched-spot list's
     * contains.
     */
    private boolean isPunchedSpot(Spot spot) {
        if (mRun == null) return false;
        List<Spot> spots = mRun.getPunchedSpots();
        return spots.contains(spot);
    }

    /**
     * Returns the punch most recently added by list order, or null when there is none yet.
     */
    private Spot getLastPunchedSpot() {
        if (mRun == null) return null;
        List<Spot> spots = mRun.getPunchedSpots();
        if (spots.size() == 0) return null;

        return spots.get(spots.size() - 1);
    }

}
