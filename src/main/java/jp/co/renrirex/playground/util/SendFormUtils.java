/*
 * Opens an external application form for a category once the signed-in user's result meets the
 * category's conditions. formAction checks for a form URL, a signed-in user and a result, then
 * tests each condition. openForm builds the form URL with the user's identifiers and asks for
 * confirmation before opening the browser.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;

public class SendFormUtils {

    /**
     * Returns without any dialog when the category has no form URL. It shows a login alert when no
     * user is signed in or the result is null.
     */
    public static void formAction(final Context context, Category category, DocumentSnapshot result) {
        if (category == null || TextUtils.isEmpty(category.getFormUrl())) {
            return;
        }
        // ログインチェック
        if (FirebaseAuth.getInstance().getCurrentUser() == null || result == null) {
            UiUtils.showAlertDialog(context, R.string.confirmation, R.string.login_required);
            return;
        }
        // チェック
        Long score = result.getLong("score");
        Long grossScore = result.getLong("grossScore");
        Map<String, Object> conditions = category.getFormConditions();
        if (conditions != null) {
            boolean conditionsAchieved = false;
            for (String key : conditions.keySet()) {
                Object value = conditions.get(key);
                // Because && binds tighter than ||, a condition passes if its key is "score" or
                // "grossScore" and the matching result field is at least the threshold. Any single
                // passing key is enough. For example, {score: 80} with score 85 passes. Each
                // threshold must be stored as a Long, since the cast throws for other types or
                // null.
                if (key.equals("score") && score != null && score >= (long) value
                        || key.equals("grossScore") && grossScore != null && grossScore >= (long) value) {
                    conditionsAchieved = true;
                    break;
                }
            }
            if (conditionsAchieved) {
                openForm(context, category);
                return;
            }
        }
        // 達成してない場合
        UiUtils.showAlertDialog(context, R.string.confirmation, R.string.application_conditions_not_achieved);
    }

    private static void openForm(final Context context, final Category category) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        final StringBuilder builder = new StringBuilder();
        // Produces formUrl?app=android, then &uidKey=uid and &emailKey=email for each key the
        // category defines. Values are appended as they are.
        builder.append(category.getFormUrl()).append("?app=android");
        if (category.getFormUidKey() != null) {
            builder.append("&").append(category.getFormUidKey()).append("=").append(user.getUid());
        }
        if (category.getFormEmailKey() != null) {
            builder.append("&").append(category.getFormEmailKey()).append("=").append(user.getEmail());
        }
        // The browser opens only if the user presses OK; cancel dismisses the dialog without doing
        // anything.
        UiUtils.createAlertDialogBuilder(context)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.open_in_browser)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UiUtils.openBrowser(context, builder.toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
