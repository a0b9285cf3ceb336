/*
 * Imports an IOF XML course file into Firestore, either creating a new event from it or adding its
 * contents to an existing event. Both public overloads forward to one private importXml. It parses
 * the whole file on the calling thread, collects spots from the RaceCourseData Control elements
 * and courses from the Course elements, and stops with an alert on the first format problem. Only
 * after that validation does it show the progress HUD and start a promise chain: create the event
 * (or resolve at once for an existing one), then write all spots in parallel, then all courses and
 * categories in parallel. The boolean result only says whether that chain was started; completion
 * and failure are reported later through the HUD, an alert and a back-stack pop.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.GeoPoint;
import com.google.maps.android.SphericalUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.XmlUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImportIofXmlUtils {

    /**
     * Creates a new event named eventName and fills it from the file. groupId decides whether the
     * event belongs to a group or to the signed-in user, and the two flags are only written for
     * group events.
     */
    public static boolean importXml(final BaseAdminFragment fragment,
                                    Uri uri,
                                    String eventName,
                                    String country,
                                    String subdivision,
                                    String groupId,
                                    boolean unlimitedUsers,
                                    boolean paidFeatureUnlocked) {
        return importXml(fragment, true, unlimitedUsers, paidFeatureUnlocked, uri, eventName, country, subdivision, null, groupId);
    }

    /**
     * Adds the file's spots, courses and categories to the existing event at eventRef. No event
     * fields are written, and the new categories get displayOrder 9999.
     */
    public static boolean importXml(final BaseAdminFragment fragment,
                                    Uri uri,
                                    final DocumentReference eventRef) {
        return importXml(fragment, false, false, false, uri, null, null, null, eventRef, null);
    }

    /**
     * eventsRef is used only when createEvent is false; eventName, country, subdivision, groupId
     * and the two flags are used only when it is true. Returns false for a null uri, a missing
     * user, a format error or any exception during parsing. A true result means the Firestore
     * writes were started, not that they finished.
     */
    private static boolean importXml(final BaseAdminFragment fragment,
                                     final boolean createEvent,
                                     final boolean unlimitedUsers,
                                     final boolean paidFeatureUnlocked,
                                     Uri uri,
                                     String eventName,
                                     String country,
                                     String subdivision,
                                     DocumentReference eventsRef,
                                     String groupId) {
        if (uri == null) {
            return false;
        }

        final Context context = fragment.getActivity();
        try {
            ContentResolver cr = context.getContentResolver();
            InputStream ins = cr.openInputStream(uri);

            // The whole document is parsed synchronously before anything is written, so a
            // malformed file leaves Firestore untouched and its parse error lands in the catch
            // block below.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(ins);
            Element rootEl = doc.getDocumentElement();

            Element courseData = XmlUtils.getDirectFirstChildByTagName(rootEl, "RaceCourseData");

            // Each spot keeps lat and lng as the attribute strings, which are parsed again when
            // the spot is written. The bounds start at the extreme doubles so that the first spot
            // with a position sets all four.
            final List<Map> spots = new ArrayList<>();
            List<Element> controlEls = XmlUtils.getDirectChildrenByTagName(courseData, "Control");
            double minLat = Double.MAX_VALUE;
            double maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE;
            double maxLng = -Double.MAX_VALUE;
            for (int i = 0; i < controlEls.size(); i++) {
                System.out.println("i:" + i);
                Element controlEl = controlEls.get(i);
                Element idEl = XmlUtils.getDirectFirstChildByTagName(controlEl, "Id");
                String spotName = idEl.getTextContent();
                System.out.println("spotId:" + spotName);

                // Controls without a Position element are left out of the spots, but courses may
                // still refer to them by ID.
                Element positionEl = XmlUtils.getDirectFirstChildByTagName(controlEl, "Position");
                if (positionEl != null) {
                    String lat = positionEl.getAttribute("lat");
                    String lng = positionEl.getAttribute("lng");
                    if (lat != null && lng != null) {
                        Map<String, String> spot = new HashMap<>();
                        spot.put("id", spotName);
                        spot.put("lat", lat);
                        spot.put("lng", lng);
                        spots.add(spot);
                        // A non-numeric attribute throws here and ends the whole import through
                        // the catch block.
                        double dLat = Double.parseDouble(lat);
                        double dLng = Double.parseDouble(lng);
                        minLat = Math.min(dLat, minLat);
                        maxLat = Math.max(dLat, maxLat);
                        minLng = Math.min(dLng, minLng);
                        maxLng = Math.max(dLng, maxLng);
                    }
                }
            }

            // This check also guarantees that the bounds below were set by at least one real spot.
            if (spots.size() == 0) {
                UiUtils.showAlertDialog(context, "File format error", "There was no spot that can be imported. Are the latitude and longitude values set for the spots?");
                return false;
            }

            // The event centre is the midpoint of the bounding box, e.g. latitudes 35.0 to 35.2
            // give 35.1. For the radius, a box whose diagonal is 1000 m gives 1000 × 0.5 × 0.8 =
            // 400 m, and a single spot gives 0.
            double lat = (maxLat + minLat) / 2;
            double lng = (maxLng + minLng) / 2;
            // Event radius: 80% of half the diagonal of the spots' bounding box
            double radius = SphericalUtil.computeDistanceBetween(new LatLng(maxLat, maxLng), new LatLng(minLat, minLng)) * 0.5 * 0.8;

            // Every course map is built here before any write, so a point course missing its Start
            // or Finish returns false with nothing saved.
            final List<Map<String, Object>> courseList = new ArrayList<>();
            List<Element> courseEls = XmlUtils.getDirectChildrenByTagName(courseData, "Course");
            for (int i = 0; i < courseEls.size(); i++) {
                Element courseEl = courseEls.get(i);
                Element nameEl = XmlUtils.getDirectFirstChildByTagName(courseEl, "Name");
                String name = "";
                if (nameEl != null) {
                    name = nameEl.getTextContent();
                }
                Element lengthEl = XmlUtils.getDirectFirstChildByTagName(courseEl, "Length");
                String length = "";
                if (lengthEl != null) {
                    length = lengthEl.getTextContent();
                }

                // controlList keeps the ordered controls of a point course; controls maps each
                // randomOrder control ID to its score, and controlLabels maps that ID to itself.
                // Start and Finish are held apart from both.
                List<String> controlList = new ArrayList<>();
                Map<String, Integer> controls = new HashMap<>();
                Map<String, String> controlLabels = new HashMap<>();
                String start = null;
                String finish = null;
                String type = "point";
                List<Element> courseControlEls = XmlUtils.getDirectChildrenByTagName(courseEl, "CourseControl");
                for (int j = 0; j < courseControlEls.size(); j++) {
                    Element courseControlEl = courseControlEls.get(j);
                    Element controlEl = XmlUtils.getDirectFirstChildByTagName(courseControlEl, "Control");
                    String controlId = controlEl.getTextContent();

                    String controlType = courseControlEl.getAttribute("type");
                    if ("Start".equals(controlType)) {
                        start = controlId;
                    } else if ("Finish".equals(controlType)) {
                        finish = controlId;
                    } else if ("Control".equals(controlType)) {
                        // One randomOrder control is enough to make the whole course a score
                        // course. Any ordered controls it also has stay in controlList, but that
                        // list is not written for non-point types.
                        if ("true".equals(courseControlEl.getAttribute("randomOrder"))) {
                            type = "score";
                            // The score starts at 1 and stays 1 when there is no Score element.
                            int score = 1;
                            Element scoreEl = XmlUtils.getDirectFirstChildByTagName(courseControlEl, "Score");
                            if (scoreEl != null) {
                                String scoreStr = scoreEl.getTextContent();
                                if (scoreStr != null) {
                                    score = Strings.toInt(scoreStr, 1);
                                }
                            }
                            controls.put(controlId, score);
                            controlLabels.put(controlId, controlId);
                        } else {
                            controlList.add(controlId);
                        }
                    }
                }

                // A point course must have both ends, while a score course lacking either end
                // becomes free. For example, a score course with a Start but no Finish is saved as
                // type free without a finish field.
                if ("point".equals(type)) {
                    if (start == null) {
                        UiUtils.showAlertDialog(context, "File format error", "There is no Start on a point course.");
                        return false;
                    }
                    if (finish == null) {
                        UiUtils.showAlertDialog(context, "File format error", "There is no Finish on a point course.");
                        return false;
                    }
                } else if (start == null || finish == null) {
                    type = "free";
                }

                // length is carried only for the category description; it is not written to the
                // course document.
                Map<String, Object> course = new HashMap<>();
                course.put("name", name);
                course.put("length", length);
                course.put("type", type);
                course.put("controlList", controlList);
                course.put("controls", controls);
                course.put("controlLabels", controlLabels);
                if (start != null) {
                    course.put("start", start);
                }
                if (finish != null) {
                    course.put("finish", finish);
                }
                courseList.add(course);
            }

            // A missing user gives false with no alert. This happens after parsing and before the
            // HUD is shown, so there is no HUD to hide.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                return false;
            }
            final String uid = user.getUid();
            final Date now = new Date();
            // One timestamp string is shared by all course and category IDs of this import.
            final String ymdhmsNoDate = (String) DateFormat.format("yyyyMMddHHmmss", now);

            // The HUD is shown only after every early return above, so each later path ends in
            // hideProgressHud through done or fail, and mHud labels are set only after this call.
            fragment.showProgressHud();

            final DocumentReference eventsRefData;
            Promise promise;
            // Both branches yield a promise so the chain below runs the same way; for an existing
            // event that promise is already resolved with true.
            if (createEvent) {
                fragment.mHud.setLabel("Creating event...");

                Map<String, Object> eventData = new HashMap<>();
                eventData.put("name", eventName);
                eventData.put("country", country);
                if (!Strings.isEmpty(subdivision)) {
                    eventData.put("subdivision", subdivision);
                }
                eventData.put("public", false);
                // Group events carry groupId and groupMemberOnly, and the two flags appear only
                // when true. Personal events instead get the user as owner and a managers map from
                // uid to creation time in milliseconds.
                if (groupId != null) {
                    eventData.put("groupId", groupId);
                    eventData.put("groupMemberOnly", true);
                    if (unlimitedUsers) {
                        eventData.put("unlimitedUsers", true);
                    }
                    if (paidFeatureUnlocked) {
                        eventData.put("paidFeatureUnlocked", true);
                    }
                } else {
                    eventData.put("owner", uid);
                    eventData.put("managers", new HashMap<String, Long>() {{
                        put(uid, now.getTime());
                    }});
                }
                // New events start private, sorted with displayOrder 99999999 and zero likes, and
                // are centred on the spots with the computed radius.
                eventData.put("displayOrder", 99999999);
                eventData.put("numLikes", 0);
                eventData.put("createdDate", now);
                eventData.put("location", new GeoPoint(lat, lng));
                eventData.put("radius", radius);

                // document() with no path picks a fresh document ID, so each import with
                // createEvent set makes a new event.
                eventsRefData = FirestoreUtils.getRootCollection("events").document();
                promise = FirestoreUtils.setDocumentPromise(eventsRefData, eventData);
            } else {
                eventsRefData = eventsRef;
                DeferredObject<Boolean, Exception, Void> d = new DeferredObject<>();
                promise = d.resolve(true);
            }

            // Each DonePipe starts its writes only after the previous stage resolves, and a
            // rejection at any stage skips the remaining pipes and reaches the fail callback.
            promise.then(new DonePipe<Boolean, MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(Boolean aBoolean) {
                    fragment.mHud.setLabel("Importing controls...");

                    List<Promise> promises = new ArrayList<>();
                    // Spot document IDs are the control Id texts, which courses use as start,
                    // finish and control references. Two controls with the same Id target the same
                    // document.
                    for (Map spot : spots) {
                        String spotId = (String) spot.get("id");
                        GeoPoint location = new GeoPoint(Double.parseDouble((String) spot.get("lat")), Double.parseDouble((String) spot.get("lng")));

                        Map<String, Object> spotData = new HashMap<>();
                        spotData.put("name", spotId);
                        spotData.put("location", location);

                        Promise promise = FirestoreUtils.setDocumentPromise(eventsRefData.collection("spots").document(spotId), spotData);
                        promises.add(promise);
                    }
                    Promise<MultipleResults, OneReject, MasterProgress> resultPromise;
                    // when() is only called with a non-empty array; with no writes, an already
                    // resolved promise keeps the chain moving.
                    if (promises.size() > 0) {
                        Promise[] p = new Promise[promises.size()];
                        promises.toArray(p);
                        resultPromise = new AndroidDeferredManager().when(p);
                    } else {
                        DeferredObject<MultipleResults, OneReject, MasterProgress> d = new DeferredObject<>();
                        resultPromise = d.resolve(null);
                    }
                    return resultPromise;
                }
            }).then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(MultipleResults multipleResults) {
                    fragment.mHud.setLabel("Importing courses...");

                    List<Promise> promises = new ArrayList<>();
                    for (int i = 0; i < courseList.size(); i++) {
                        Map course = courseList.get(i);
                        String name = (String) course.get("name");
                        String type = (String) course.get("type");
                        String length = (String) course.get("length");
                        String start = (String) course.get("start");
                        String finish = (String) course.get("finish");

                        Map<String, Object> courseData = new HashMap<>();
                        courseData.put("name", name);
                        courseData.put("type", type);
                        if (start != null) {
                            courseData.put("start", start);
                        }
                        if (finish != null) {
                            courseData.put("finish", finish);
                        }
                        courseData.put("createdDate", now);

                        // Point courses store the ordered controlList, while score and free
                        // courses store the controls score map and controlLabels.
                        if ("point".equals(type)) {
                            courseData.put("controlList", course.get("controlList"));
                        } else {
                            courseData.put("controls", course.get("controls"));
                            courseData.put("controlLabels", course.get("controlLabels"));
                        }

                        // The i-th course gets the timestamp followed by a three-digit index, e.g.
                        // the first course ends in _001 and the twelfth in _012.
                        String courseId = String.format("%s_%03d", ymdhmsNoDate, i + 1);
                        Promise promise = FirestoreUtils.setDocumentPromise(eventsRefData.collection("courses").document(courseId), courseData);
                        promises.add(promise);

                        // Example: a point course with Length 4500 is described as "Length:
                        // 4500m", and a missing Length gives "Length: m".
                        String description;
                        if ("point".equals(type)) {
                            description = "Length: " + length + "m";
                        } else if ("score".equals(type)) {
                            description = "Score";
                        } else {
                            description = "Free Start & Finish";
                        }

                        Map<String, Object> categoryData = new HashMap<>();
                        categoryData.put("name", name);
                        // Each category uses the same ID as its course and refers to it through
                        // the course field.
                        categoryData.put("course", courseId);
                        categoryData.put("type", type);
                        categoryData.put("punchType", "auto");
                        categoryData.put("public", true);
                        categoryData.put("description", description);
                        categoryData.put("createdDate", now);
                        // Categories of a new event follow file order as 1, 2, 3 and so on, while
                        // categories added to an existing event all get 9999.
                        categoryData.put("displayOrder", createEvent ? i + 1 : 9999);
                        // Point courses get durationMinutes 0 and the others 60, with no time
                        // penalty either way.
                        if ("point".equals(type)) {
                            categoryData.put("durationMinutes", 0);
                            categoryData.put("penaltyPerMinute", 0);
                        } else {
                            categoryData.put("durationMinutes", 60);
                            categoryData.put("penaltyPerMinute", 0);
                        }
                        String categoryId = String.format("%s_%03d", ymdhmsNoDate, i + 1);
                        Promise promise2 = FirestoreUtils.setDocumentPromise(eventsRefData.collection("categories").document(categoryId), categoryData);
                        promises.add(promise2);
                    }

                    Promise<MultipleResults, OneReject, MasterProgress> resultPromise;
                    if (promises.size() > 0) {
                        Promise[] p = new Promise[promises.size()];
                        promises.toArray(p);
                        resultPromise = new AndroidDeferredManager().when(p);
                    } else {
                        DeferredObject<MultipleResults, OneReject, MasterProgress> d = new DeferredObject<>();
                        resultPromise = d.resolve(null);
                    }
                    return resultPromise;
                }
            }).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults result) {
                    fragment.hideProgressHud();
                    if (createEvent) {
                        fragment.mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            }).fail(new FailCallback<Object>() {
                // Any rejected write hides the HUD and shows a generic alert without the
                // rejection's detail.
                @Override
                public void onFail(Object result) {
                    fragment.hideProgressHud();
                    UiUtils.showAlertDialog(context, "Failed to import data.");
                }
            });
        } catch (Exception e) {
            // Covers stream, parse and number errors raised before the chain starts; the alert
            // appends the exception's localized message.
            System.out.println("XML Pasing Excpetion = " + e);
            UiUtils.showAlertDialog(context, "Failed to import data. " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }
}
