/*
 * Gates entry to an event behind a passcode ticket stored in Firestore. checkTicketUsage looks up
 * the signed-in user's most recent usage record for the event's ticket, and a still-valid record
 * opens the event directly. Otherwise promptPasscode loads the ticket document, screens out
 * missing, expired or exhausted tickets and asks for a code. checkPasscode validates that code
 * against the snapshot already read, then createTicketUsage re-reads the ticket in a transaction,
 * repeats the same rules, consumes one use and writes a ticketUsages record. Only after that
 * commit is the event shown, and the event snapshot is passed along every step for that purpose.
 */
package jp.co.renrirex.playground.util;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.renrirex.playground.R;

public class TicketUtils {
    /**
     * Log tag used only by the transaction callbacks in createTicketUsage.
     */
    private static final String TAG = "TicketUtils";

    /**
     * Entry point for opening an event; eventSnap must carry a "ticket" field holding the id of a
     * document in the tickets collection. Without a signed-in user it shows a login alert and
     * performs no query.
     */
    public static void checkTicketUsage(Activity activity, DocumentSnapshot eventSnap) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UiUtils.showAlertDialog(activity, R.string.login_to_proceed);
            return;
        }
        String ticket = eventSnap.getString("ticket");
        // Fetches at most one usage for this ticket and user, the one with the latest expireDate,
        // so when the user has redeemed several times the newest record alone decides.
        FirestoreUtils.getRootCollection("ticketUsages")
                .whereEqualTo("ticket", ticket)
                .whereEqualTo("user", user.getUid())
                .orderBy("expireDate", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // An empty result means the user has never redeemed this ticket, which
                        // leads to the plain passcode prompt below.
                        if (queryDocumentSnapshots.getDocuments().size() > 0) {
                            DocumentSnapshot usageSnap = queryDocumentSnapshots.getDocuments().get(0);
                            Date expireDate = usageSnap.getDate("expireDate");
                            // A usage counts only while its expireDate lies in the future; a usage
                            // with no expireDate is handled the same as a lapsed one.
                            if (expireDate != null && expireDate.after(new Date())) {
                                long duration = expireDate.getTime() - System.currentTimeMillis();
                                // With 90 days or more left the event opens silently; a usage
                                // created without durationHours ends in the year 2999 and always
                                // lands here. With less left, for example a 48-hour usage with 47
                                // hours to go, the user first sees the end date and the event
                                // opens on OK.
                                long days = 90;
                                if (duration >= TimeUnit.DAYS.toMillis(days)) {
                                    UiUtils.showEventActivity(activity, eventSnap);
                                } else {
                                    String msg = activity.getString(R.string.passcode_expired_date);
                                    DateFormat dateFormat = new DateFormat();
                                    msg += "\n" + dateFormat.format("yyyy/MM/dd HH:mm", expireDate);
                                    new androidx.appcompat.app.AlertDialog.Builder(activity)
                                            .setTitle(R.string.info)
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.ok, (dialog, which)
                                                    -> UiUtils.showEventActivity(activity, eventSnap))
                                            .show();
                                }
                            } else {
                                // The user did redeem this ticket but that usage has lapsed, so a
                                // new code is asked for with the expired message.
                                promptPasscode(activity, eventSnap, activity.getString(R.string.passcode_expired));
                            }
                        } else {
                            promptPasscode(activity, eventSnap, activity.getString(R.string.enter_passcode));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
    }

    /**
     * Loads the ticket document and builds the prompt text from message, the access length and an
     * optional note. The checks here only give early feedback; createTicketUsage repeats them in a
     * transaction because counts can change before the code is redeemed.
     */
    private static void promptPasscode(Activity activity, DocumentSnapshot eventSnap, String message) {
        String ticket = eventSnap.getString("ticket");
        FirestoreUtils.getRootCollection("tickets")
                .document(ticket)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // A ticket id with no document behind it is shown as an unavailable event.
                        if (!snapshot.exists()) {
                            UiUtils.showAlertDialog(activity, R.string.event_unavailable);
                            return;
                        }
                        Date expireDate = snapshot.getDate("expireDate");
                        // The ticket's own expireDate closes it for everyone; a missing expireDate
                        // means it never expires.
                        if (expireDate != null && expireDate.before(new Date())) {
                            UiUtils.showAlertDialog(activity, R.string.event_unavailable);
                            return;
                        }
                        String type = snapshot.getString("type");
                        // Only "single" tickets have one shared counter that can be checked before
                        // a code is typed; "multiple" limits are per code and wait for
                        // checkPasscode. Missing fields count as 0, so a ticket without usageLimit
                        // gives 0 <= 0 and is rejected.
                        if ("single".equals(type)) {
                            Long usageCount = snapshot.getLong("usageCount");
                            Long usageLimit = snapshot.getLong("usageLimit");
                            int count = usageCount != null ? usageCount.intValue() : 0;
                            int limit = usageLimit != null ? usageLimit.intValue() : 0;
                            if (limit <= count) {
                                UiUtils.showAlertDialog(activity, R.string.passcode_exceeded_limit);
                                return;
                            }
                        }
                        StringBuilder sb = new StringBuilder(message);
                        // Hours become whole days by integer division: 72 gives 3, 36 gives 1 and
                        // 12 gives 0.
                        Long durationHours = snapshot.getLong("durationHours");
                        if (durationHours != null && durationHours > 0) {
                            sb.append("\n");
                            sb.append(String.format(activity.getString(R.string.passcode_access_event_for_days_format),
                                    durationHours / 24));
                        }
                        // The note maps language codes to text; the entry for the current language
                        // replaces the "default" entry whenever it is present.
                        Map<String, String> notes = (Map<String, String>) snapshot.get("note");
                        String note = null;
                        if (notes != null) {
                            note = notes.get("default");
                            String lang = CommonUtils.getLanguageCode();
                            if (notes.get(lang) != null) {
                                note = notes.get(lang);
                            }
                        }
                        // A missing or empty note adds nothing to the message.
                        if (!TextUtils.isEmpty(note)) {
                            sb.append("\n\n").append(Strings.formatLineBreak(note));
                        }
                        // The confirm listener hands the typed text together with the already
                        // fetched ticket snapshot to checkPasscode, so no second read happens
                        // before the transaction. The dialog is shown with the soft keyboard
                        // forced visible.
                        new LovelyTextInputDialog(activity)
                                .setTopColorRes(R.color.flat_color_peter_river)
                                .setMessage(sb)
                                .setIcon(R.drawable.ic_info_outline_white_36dp)
                                .setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                                    @Override
                                    public void onTextInputConfirmed(String text) {
                                        // Confirming an empty field closes the dialog without any
                                        // check or message.
                                        if (TextUtils.isEmpty(text)) {
                                            return;
                                        }
                                        checkPasscode(activity, text, snapshot, eventSnap);
                                    }
                                })
                                .configureEditText(new ViewConfigurator<EditText>() {
                                    @Override
                                    public void configureView(EditText editText) {
                                        // Keeps the entry to one line of plain text so that the
                                        // keyboard's action key reads Done.
                                        editText.setMaxLines(1);
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    }
                                })
                                .show()
                                .getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed ticket read shows the exception's localized message.
                        UiUtils.showAlertDialog(activity, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Validates the typed code against the snapshot read in promptPasscode and, on success, hands
     * over to createTicketUsage for the binding check. Ticket types other than "single" and
     * "multiple" fall through with no message.
     */
    private static void checkPasscode(Activity activity, String passcode, DocumentSnapshot snapshot, DocumentSnapshot eventSnap) {
        String type = snapshot.getString("type");
        if ("single".equals(type)) {
            String code = snapshot.getString("code");
            // A "single" ticket has one code, compared exactly and case-sensitively with the
            // input.
            if (passcode == null || !passcode.equals(code)) {
                UiUtils.showAlertDialog(activity, R.string.passcode_incorrect);
                return;
            }
            createTicketUsage(activity, snapshot.getReference(), eventSnap, passcode);
        } else if ("multiple".equals(type)) {
            boolean found = false;
            // For "multiple" tickets the keys of codeUsages are the valid codes and codeLimits
            // holds each code's cap. A code absent from codeLimits gets a cap of 0 and is always
            // exhausted; usage 2 with limit 3 passes, usage 3 with limit 3 is rejected.
            Map<String, Number> codeUsages = (Map<String, Number>) snapshot.get("codeUsages");
            Map<String, Number> codeLimits = (Map<String, Number>) snapshot.get("codeLimits");
            for (String code : codeUsages.keySet()) {
                if (code.equals(passcode)) {
                    found = true;
                    Number usage = codeUsages.get(code);
                    Number limit = codeLimits.get(code);
                    int usageCount = usage != null ? usage.intValue() : 0;
                    int usageLimit = limit != null ? limit.intValue() : 0;
                    if (usageCount >= usageLimit) {
                        UiUtils.showAlertDialog(activity, R.string.passcode_exceeded_limit);
                        return;
                    }
                    // Stops at the first match; found stays true so the incorrect-code alert is
                    // skipped.
                    break;
                }
            }
            if (!found) {
                UiUtils.showAlertDialog(activity, R.string.passcode_incorrect);
                return;
            }
            createTicketUsage(activity, snapshot.getReference(), eventSnap, passcode);
        }
    }

    /**
     * Consumes one use of the ticket and records the user's access in a single transaction.
     * Re-checks sign-in because the user may have signed out while the dialog was open.
     */
    private static void createTicketUsage(Activity activity, DocumentReference ticketRef, DocumentSnapshot eventSnap, String passcode) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UiUtils.showAlertDialog(activity, R.string.login_to_proceed);
            return;
        }
        // Firestore reruns this function when the ticket changes underneath it, so check and
        // increment act on current counts. Throwing aborts the transaction with no writes, and the
        // thrown message reaches the failure listener below.
        FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
            @Nullable
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                // Firestore requires every read in a transaction to come before its writes, so the
                // ticket is read first and all checks use this fresh snapshot.
                DocumentSnapshot snapshot = transaction.get(ticketRef);

                Date expireDate = snapshot.getDate("expireDate");
                if (expireDate != null && expireDate.before(new Date())) {
                    throw new FirebaseFirestoreException(activity.getString(R.string.event_unavailable),
                            FirebaseFirestoreException.Code.ABORTED);
                }
                String type = snapshot.getString("type");
                if ("single".equals(type)) {
                    Long usageCount = snapshot.getLong("usageCount");
                    Long usageLimit = snapshot.getLong("usageLimit");
                    int count = usageCount != null ? usageCount.intValue() : 0;
                    int limit = usageLimit != null ? usageLimit.intValue() : 0;
                    if (limit <= count) {
                        throw new FirebaseFirestoreException(activity.getString(R.string.passcode_exceeded_limit),
                                FirebaseFirestoreException.Code.ABORTED);
                    } else {
                        // The increment is applied by the server to the committed value, not
                        // computed from the count read here.
                        transaction.update(ticketRef, "usageCount", FieldValue.increment(1));
                    }
                } else if ("multiple".equals(type)) {
                    boolean found = false;
                    Map<String, Number> codeUsages = (Map<String, Number>) snapshot.get("codeUsages");
                    Map<String, Number> codeLimits = (Map<String, Number>) snapshot.get("codeLimits");
                    for (String code : codeUsages.keySet()) {
                        if (code.equals(passcode)) {
                            found = true;
                            Number usage = codeUsages.get(code);
                            Number limit = codeLimits.get(code);
                            int usageCount = usage != null ? usage.intValue() : 0;
                            int usageLimit = limit != null ? limit.intValue() : 0;
                            if (usageCount >= usageLimit) {
                                throw new FirebaseFirestoreException(activity.getString(R.string.passcode_exceeded_limit),
                                        FirebaseFirestoreException.Code.ABORTED);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        throw new FirebaseFirestoreException(activity.getString(R.string.passcode_incorrect),
                                FirebaseFirestoreException.Code.ABORTED);
                    } else {
                        // A dotted field path updates only that code's entry in the codeUsages
                        // map; passcode "abc" becomes "codeUsages.abc" and leaves other codes
                        // untouched.
                        String codeUsage = "codeUsages." + passcode;
                        transaction.update(ticketRef, codeUsage, FieldValue.increment(1));
                    }
                } else {
                    // unknown ticket type
                    throw new FirebaseFirestoreException(activity.getString(R.string.event_unavailable),
                            FirebaseFirestoreException.Code.ABORTED);
                }
                // Access lasts durationHours from now, so 48 gives now plus 48 hours; without a
                // positive duration the end is 31 December 2999, which checkTicketUsage treats as
                // permanent access.
                Date endDate;
                Long durationHours = snapshot.getLong("durationHours");
                if (durationHours != null && durationHours > 0) {
                    endDate = new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(durationHours));
                } else {
                    endDate = CalendarUtils.date(2999, 12, 31);
                }
                Map<String, Object> usage = new HashMap<>();
                usage.put("ticket", ticketRef.getId());
                usage.put("user", user.getUid());
                usage.put("code", passcode);
                usage.put("createdDate", new Date());
                usage.put("expireDate", endDate);
                // document() with no argument creates a new auto-id reference, and setting it in
                // the same transaction makes the usage record and the counter increment commit
                // together or not at all.
                DocumentReference usageRef = FirestoreUtils.getRootCollection("ticketUsages").document();
                transaction.set(usageRef, usage);
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Transaction success!");
                // The event opens only once the usage is committed, so the next checkTicketUsage
                // call finds this record.
                UiUtils.showEventActivity(activity, eventSnap);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Transaction failure.", e);
                // The message is the localized text given to whichever FirebaseFirestoreException
                // aborted the transaction, or the library's own text for other failures.
                UiUtils.showAlertDialog(activity, e.getMessage());
            }
        });
    }
}
