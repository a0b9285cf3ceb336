/*
 * Reads a course XML file opened through a content Uri, collects the controls that have
 * coordinates and the courses under its RaceCourseData element, and writes them to Firestore under
 * an event document. The two public entry points share one private routine: one first creates a
 * new event whose location and radius come from the controls' bounding box, the other writes into
 * an existing event reference. All parsing and validation finish before any write, so a format
 * error ends the import with an alert and nothing stored. Writes then run as a jdeferred promise
 * chain: event document, then all spots in parallel, then all courses and categories in parallel,
 * with the fragment's progress HUD relabelled at each stage.
 */
package jp.co.renrirex.playground.map.editor;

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
import javax.xml.parsers.ParserConfigurationException;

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

public class ImportUtils {

	/**
	 * Imports into a new event built from name, country and an optional subdivision; true means
	 * the upload chain was started, not that it finished.
	 */
	public static boolean importXml(final BaseAdminFragment fragment, Uri uri, String name, String country, String subdivision) {
		return importXml(fragment, true, uri, name, country, subdivision, null);
	}

	/**
	 * Imports spots, courses and categories into the given event without creating or changing the
	 * event document itself.
	 */
	public static boolean importXml(final BaseAdminFragment fragment, Uri uri, DocumentReference eventRef) {
		return importXml(fragment, false, uri, null, null, null,  eventRef);
	}

	/**
	 * Returns false for a null Uri, no usable spot, a point course lacking Start or Finish, no
	 * signed-in user, or any exception thrown before the chain starts; the chain's own outcome is
	 * reported only through the HUD and dialogs.
	 */
	@SuppressWarnings("unchecked")
	private static boolean importXml(final BaseAdminFragment fragment, final boolean isNewEvent,
                                     Uri uri, String name, String country, String subdivision, DocumentReference existingEventRef) {
		if (uri == null) {
			return false;
		}

        final Context context = fragment.getActivity();
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the imported file
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// the platform parser does not support these features
			}
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			// Expects RaceCourseData as a direct child of the document element, with Control and
			// Course elements directly beneath it.
			Element root = XmlUtils.getDirectFirstChildByTagName(document.getDocumentElement(), "RaceCourseData");

			List<Map<String, String>> spotList = new ArrayList<>();
			List<Element> controlList = XmlUtils.getDirectChildrenByTagName(root, "Control");
			// Bounds start inverted so the first parsed coordinate replaces both the minimum and
			// the maximum; they are read only after the check that at least one spot exists.
			double maxLat = -Double.MAX_VALUE, minLat = Double.MAX_VALUE;
			double maxLng = -Double.MAX_VALUE, minLng = Double.MAX_VALUE;
			for (int i = 0; i < controlList.size(); i++) {
				System.out.println("i:" + i);
				Element control = controlList.get(i);
				Element idElm = XmlUtils.getDirectFirstChildByTagName(control, "Id");
				String spotId = idElm.getTextContent();
				System.out.println("spotId:" + spotId);
				Element positionElm = XmlUtils.getDirectFirstChildByTagName(control, "Position");
				// A control without a Position child is skipped and never becomes a spot.
				if (positionElm != null) {
					String lat = positionElm.getAttribute("lat");
					String lng = positionElm.getAttribute("lng");
					if (lat != null && lng != null){
						Map<String, String> spotMap = new HashMap<>();
						// Coordinates stay as strings here and are parsed again when spots are
						// written; the id becomes both the spot's document id and its name.
						spotMap.put("id", spotId);
						spotMap.put("lat", lat);
						spotMap.put("lng", lng);
						spotList.add(spotMap);
						double latDouble = Double.parseDouble(lat);
						double lngDouble = Double.parseDouble(lng);
						minLat = Math.min(latDouble, minLat);
						maxLat = Math.max(latDouble, maxLat);
						minLng = Math.min(lngDouble, minLng);
						maxLng = Math.max(lngDouble, maxLng);
					}
				}
			}

			if (spotList.size() == 0) {
				UiUtils.showAlertDialog(context, "File format error", "There was no spot that can be imported. Are the latitude and longitude values set for the spots?");
				return false;
			}

			// The centre is the box midpoint, e.g. latitudes 35.0 and 35.2 give 35.1.
			double centerLat = (minLat + maxLat) / 2.0;
			double centerLng = (minLng + maxLng) / 2.0;
			// With corners 2000 m apart, the radius below comes to 2000 × 0.5 × 0.8 = 800 m.
			LatLng ne = new LatLng(maxLat, maxLng);
			LatLng sw = new LatLng(minLat, minLng);
			// 80% of half the bounding box diagonal
			double radius = SphericalUtil.computeDistanceBetween(ne, sw) * 0.5 * 0.8;

			List<Map<String, Object>> courseList = new ArrayList<>();
			List<Element> courseElmList = XmlUtils.getDirectChildrenByTagName(root, "Course");
			for (int i = 0; i < courseElmList.size(); i++) {
				Element courseElm = courseElmList.get(i);
				Element nameElm = XmlUtils.getDirectFirstChildByTagName(courseElm, "Name");
				String courseName = nameElm != null ? nameElm.getTextContent() : "";
				Element lengthElm = XmlUtils.getDirectFirstChildByTagName(courseElm, "Length");
				String length = lengthElm != null ? lengthElm.getTextContent() : "";
				List<String> controls = new ArrayList<>();
				List<Element> elmList = XmlUtils.getDirectChildrenByTagName(courseElm, "CourseControl");
				// A course starts as point; any Control entry marked randomOrder="true" makes it
				// score, and the Start and Finish check below can turn a score course into free.
				String type = "point";
				String start = null;
				String finish = null;
				for (int j = 0; j < elmList.size(); j++) {
					Element courseControlElm = elmList.get(j);
					Element controlElm = XmlUtils.getDirectFirstChildByTagName(courseControlElm, "Control");
					String controlId = controlElm.getTextContent();
					String controlType = courseControlElm.getAttribute("type");
					// Start and Finish keep one id each, so a repeated one keeps the last; entries
					// with any other type attribute are ignored.
					if ("Start".equals(controlType)) {
						start = controlId;
					} else if ("Finish".equals(controlType)) {
						finish = controlId;
					} else if ("Control".equals(controlType)) {
						controls.add(controlId);
						if ("true".equals(courseControlElm.getAttribute("randomOrder"))) {
							type = "score";
						}
					}
				}

				// Only point courses must have both ends; a score course missing either end
				// becomes free without an error.
				if ("point".equals(type)) {
					if (start == null) {
						UiUtils.showAlertDialog(context, "File format error", "There is no Start on a point course.");
						return false;
					}
					if (finish == null) {
						UiUtils.showAlertDialog(context, "File format error", "There is no Finish on a point course.");
						return false;
					}
				} else {
					if (start == null || finish == null) {
						type = "free";
					}
				}
				final Map<String, Object> courseMap = new HashMap<>();
				courseMap.put("name", courseName);
				courseMap.put("length", length);
				courseMap.put("type", type);
				courseMap.put("controls", controls);
				// Start and finish keys are added only when present, so the upload stage reads
				// null for absent ones.
				if (start != null) {
					courseMap.put("start", start);
				}
				if (finish != null) {
					courseMap.put("finish", finish);
				}
				courseList.add(courseMap);
			}

			// With no signed-in user the import stops without a dialog, before the HUD appears.
			final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user == null) {
				return false;
			}
			final String uid = user.getUid();
			final Date now = new Date();
			// The second-level timestamp prefixes course and category ids, so imports made in
			// different seconds do not share ids.
			final String ymdhms = (String) DateFormat.format("yyyyMMddHHmmss", now);

			// The HUD shown here is hidden by the done or fail callback at the end of the chain.
			fragment.showProgressHud();
			Promise importPromise;
			DocumentReference targetRef;
			if (isNewEvent) {
                fragment.mHud.setLabel("Creating event...");

				Map<String, Object> event = new HashMap<>();
				event.put("name", name);
				event.put("country", country);
				if (!Strings.isEmpty(subdivision)) {
					event.put("subdivision", subdivision);
				}
				event.put("public", false);
				event.put("owner", uid);
				// Managers map the owner's uid to the creation time in milliseconds.
				event.put("managers", new HashMap<String, Long>() {
					{
						put(uid, now.getTime());
					}
				});
				event.put("displayOrder", 99999999);
				event.put("numLikes", 0);
				event.put("createdDate", now);
				event.put("location", new GeoPoint(centerLat, centerLng));
				event.put("radius", radius);

				targetRef = FirestoreUtils.getRootCollection("events").document();
				importPromise = FirestoreUtils.setDocumentPromise(targetRef, event);
			} else {
				// An already-resolved promise lets an existing-event import enter the same chain
				// directly at the spot stage.
				importPromise = new DeferredObject<Boolean, OneReject, MasterProgress>().resolve(true);
				targetRef = existingEventRef;
			}
			final DocumentReference eventRef = targetRef;

			// Each pipe returns a promise the next stage waits on; a rejection anywhere skips the
			// remaining stages and reaches the fail callback.
			importPromise.then(new DonePipe<Boolean, MultipleResults, OneReject, MasterProgress>() {
				@Override
				public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(Boolean aBoolean) {
					fragment.mHud.setLabel("Importing controls...");

					List<Promise> promiseList = new ArrayList<>();
					for (Map<String, String> spot : spotList) {
						final String spotId = spot.get("id");
						final double lat = Double.parseDouble(spot.get("lat"));
						final double lng = Double.parseDouble(spot.get("lng"));
						Map<String, Object> map = new HashMap<>();
						map.put("name", spotId);
						map.put("location", new GeoPoint(lat, lng));
						// The spot document id is the control id, so importing the same control
						// again writes over that spot instead of adding another.
						Promise p = FirestoreUtils.setDocumentPromise(eventRef.collection("spots").document(spotId), map);
						promiseList.add(p);
					}

					Promise uploadSpotsPromise;
					// when() is called only with a non-empty array; otherwise an already-resolved
					// promise keeps the chain moving.
					if (promiseList.size() > 0) {
						Promise[] promises = promiseList.toArray(new Promise[]{});
						uploadSpotsPromise = new AndroidDeferredManager().when(promises);
					} else {
						uploadSpotsPromise = new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(null);
					}
					return uploadSpotsPromise;
				}
			}).then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
				@Override
				public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(MultipleResults multipleResults) {
					fragment.mHud.setLabel("Importing courses...");

					List<Promise> promiseList = new ArrayList<>();
					for (int i = 0; i < courseList.size(); i++) {
						Map<String, Object> course = courseList.get(i);
						String name = (String) course.get("name");
						String type = (String) course.get("type");
						String length = (String) course.get("length");
						String start = (String) course.get("start");
						String finish = (String) course.get("finish");
						List<String> controls = (List<String>) course.get("controls");

						Map<String, Object> map = new HashMap<>();
						map.put("name", name);
						map.put("type", type);
						if (start != null) {
							map.put("start", start);
						}
						if (finish != null) {
							map.put("finish", finish);
						}
						map.put("createdDate", now);

						// Point courses store the ordered control ids; other types store a map
						// from control id to score parsed from the id, e.g. "45" scores 45, with 0
						// passed to Strings.toInt as the fallback.
						if ("point".equals(type)) {
							map.put("controlList", controls);
						} else {
							Map<String, Integer> controlInfo = new HashMap<>();
							for (int j = 0; j < controls.size(); j++) {
								String control = controls.get(j);
								controlInfo.put(control, Strings.toInt(control, 0));
							}
							map.put("controls", controlInfo);
						}

						// Course and category share this id, linking the two documents; the third
						// course (i = 2) gets the timestamp followed by _003.
						String categoryId = String.format("%s_%03d", ymdhms, i + 1);
						Promise p1 = FirestoreUtils.setDocumentPromise(eventRef.collection("courses").document(categoryId), map);
						promiseList.add(p1);

						// Point courses show their length in metres, score courses "Score", and
						// free courses "Free Start & Finish".
						String description = "point".equals(type) ? "Length: " + length + "m" : "score".equals(type) ? "Score" : "Free Start & Finish";
						map = new HashMap<>();
						map.put("name", name);
						map.put("course", categoryId);
						map.put("type", type);
						map.put("punchType", "auto");
						map.put("public", true);
						map.put("description", description);
						map.put("createdDate", now);
						// In a new event categories follow file order 1, 2, 3…; categories added
						// to an existing event all get 9999.
						map.put("displayOrder", isNewEvent ? i + 1 : 9999);
						if (!"point".equals(type)) {
							// Non-point categories get a 60-minute duration and no penalty per
							// minute.
							map.put("durationMinutes", 60);
							map.put("penaltyPerMinute", 0);
						}
						Promise p2 = FirestoreUtils.setDocumentPromise(eventRef.collection("categories").document(categoryId), map);
						promiseList.add(p2);
					}

					Promise uploadPromise;
					if (promiseList.size() > 0) {
						Promise[] promises = promiseList.toArray(new Promise[]{});
						uploadPromise = new AndroidDeferredManager().when(promises);
					} else {
						uploadPromise = new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(null);
					}

					return uploadPromise;
				}
			}).done(new DoneCallback<MultipleResults>() {
				@Override
				public void onDone(MultipleResults multipleResults) {
					// After every write succeeds the HUD is hidden, and a new-event import also
					// pops the fragment back stack.
					fragment.hideProgressHud();
					if (isNewEvent) {
						fragment.mAdminActivity.getSupportFragmentManager().popBackStack();
					}
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object rejection) {
					// Documents written before the failure are not removed.
					fragment.hideProgressHud();
					UiUtils.showAlertDialog(context, "Failed to import data.");
				}
			});

			return true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			UiUtils.showAlertDialog(context, "Failed to import data. " + e.getLocalizedMessage());
			return false;
		}
	}
}
