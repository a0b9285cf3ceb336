/*
 * Looks up CommentListActivity's views by id under a source view and writes them straight into the
 * activity's fields. A required view that is missing, or is of another type, throws, and the
 * message names the field concerned. The constructor does all the binding, so the returned
 * Unbinder must be kept to call unbind() later. unbind() hands the fields back to null and
 * detaches the one listener that would otherwise keep the activity reachable.
 */
package jp.co.renrirex.playground.map.comment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

/**
 * Binds CommentListActivity's empty message, comment list, input field and send button, and wires
 * the send button to onSendClick. unbind() clears all of it again.
 */
public class CommentListActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind(), and that null value is also what rejects a second call.
   */
  private CommentListActivity target;

  /**
   * Kept so unbind() can remove the click listener from the send button.
   */
  private View sendButtonClickView;

  /**
   * Looks views up under the window's decor view, so the content view must already be set.
   */
  public CommentListActivity_ViewBinding(CommentListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CommentListActivity_ViewBinding(final CommentListActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is absent or the view cannot be cast to the field's type, so
    // a layout change shows up on the first bind rather than as a later NullPointerException.
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.messagesList, "field 'mRecyclerView'", RecyclerView.class);
    target.mMessageEdit = Utils.findRequiredViewAsType(source, R.id.messageEdit, "field 'mMessageEdit'", EditText.class);
    // The send button is both a field and a click target: looked up once, cast for the field and
    // kept for unbind.
    view = Utils.findRequiredView(source, R.id.sendButton, "field 'mSendButton' and method 'onSendClick'");
    target.mSendButton = Utils.castView(view, R.id.sendButton, "field 'mSendButton'", Button.class);
    sendButtonClickView = view;
    // Debounced, so a double tap posts the comment only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendClick();
      }
    });
  }

  @Override
  public void unbind() {
    CommentListActivity target = this.target;
    // Unbinding is allowed once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the activity holding no views once it is unbound.
    target.mEmptyListMessage = null;
    target.mRecyclerView = null;
    target.mMessageEdit = null;
    target.mSendButton = null;

    // The anonymous listener holds the activity, so it is detached from the view.
    sendButtonClickView.setOnClickListener(null);
    sendButtonClickView = null;
  }
}
