/*
 * Looks up the child views of a TopHeaderView by resource id, stores them in the view's fields,
 * and attaches click listeners to six of them that call methods on the view. The two-argument
 * constructor does every lookup and wiring step at once. unbind reverses it by nulling each field
 * and detaching each listener, and may run only once. The six private View fields let unbind still
 * reach the clickable views, two of which (favoritesView and noTimeLimitView) have no field on the
 * target at all.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.TagContainer;

/**
 * Implements the ButterKnife Unbinder contract: an instance is live from construction until
 * unbind, after which it holds no references.
 */
public class TopHeaderView_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null and uses that null to reject a second call.
   */
  private TopHeaderView target;

  /**
   * Each of the six View fields keeps one view that received a click listener, so unbind can
   * remove it; each is assigned once in the constructor.
   */
  private View view7f0901c2;

  private View view7f0902b9;

  private View view7f0904b4;

  private View view7f0900af;

  private View view7f090186;

  private View view7f0902ec;

  public TopHeaderView_ViewBinding(TopHeaderView target) {
    // Uses the view itself as the root to search, which compiles because TopHeaderView is passed
    // where a View is expected.
    this(target, target);
  }

  public TopHeaderView_ViewBinding(final TopHeaderView target, View source) {
    this.target = target;

    View view;
    // The quoted string only names the field in the error raised when the id is not found under
    // source, so a missing layout id fails here at construction.
    target.mAnnouncementView = Utils.findRequiredView(source, R.id.announcementView, "field 'mAnnouncementView'");
    target.mAnnouncementRecyclerView = Utils.findRequiredViewAsType(source, R.id.announcementList, "field 'mAnnouncementRecyclerView'", RecyclerView.class);
    target.mGroupView = Utils.findRequiredView(source, R.id.groupView, "field 'mGroupView'");
    target.mGroupTextView = Utils.findRequiredViewAsType(source, R.id.groupTextView, "field 'mGroupTextView'", TextView.class);
    // Clickable views are fetched untyped first because the same View is needed for the typed
    // field, for the listener and for its holder field; castView then checks the type and reports
    // this field on a mismatch.
    view = Utils.findRequiredView(source, R.id.groupMoreTextView, "field 'mGroupMoreTextView' and method 'showMoreGroups'");
    target.mGroupMoreTextView = Utils.castView(view, R.id.groupMoreTextView, "field 'mGroupMoreTextView'", TextView.class);
    view7f0901c2 = view;
    // The debouncing listener ignores a click that arrives before the main thread has run again
    // after an accepted click, so a fast double tap calls showMoreGroups once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam converts the clicked view to TextView for the handler's first parameter; the
        // strings name doClick and showMoreGroups in the error if the cast fails.
        target.showMoreGroups(Utils.<TextView>castParam(p0, "doClick", 0, "showMoreGroups", 0, TextView.class));
      }
    });
    target.mGroupRecyclerView = Utils.findRequiredViewAsType(source, R.id.groupList, "field 'mGroupRecyclerView'", RecyclerView.class);
    target.mGroupLoadingText = Utils.findRequiredViewAsType(source, R.id.groupLoadingText, "field 'mGroupLoadingText'", TextView.class);
    target.mUpcomingView = Utils.findRequiredView(source, R.id.upcomingView, "field 'mUpcomingView'");
    target.mUpcomingTextView = Utils.findRequiredViewAsType(source, R.id.upcomingTextView, "field 'mUpcomingTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.upcomingMoreTextView, "field 'mUpcomingMoreTextView' and method 'onClickUpcomingMoreTextView'");
    target.mUpcomingMoreTextView = Utils.castView(view, R.id.upcomingMoreTextView, "field 'mUpcomingMoreTextView'", TextView.class);
    view7f0904b4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUpcomingMoreTextView(Utils.<TextView>castParam(p0, "doClick", 0, "onClickUpcomingMoreTextView", 0, TextView.class));
      }
    });
    target.mUpcomingRecyclerView = Utils.findRequiredViewAsType(source, R.id.upcomingList, "field 'mUpcomingRecyclerView'", RecyclerView.class);
    target.mUpcomingLoadingText = Utils.findRequiredViewAsType(source, R.id.upcomingLoadingText, "field 'mUpcomingLoadingText'", TextView.class);
    target.mFeaturedView = Utils.findRequiredView(source, R.id.featuredView, "field 'mFeaturedView'");
    target.mFeaturedTextView = Utils.findRequiredViewAsType(source, R.id.featuredTextView, "field 'mFeaturedTextView'", TextView.class);
    target.mFeaturedRecyclerView = Utils.findRequiredViewAsType(source, R.id.featuredList, "field 'mFeaturedRecyclerView'", RecyclerView.class);
    target.mFeaturedLoadingText = Utils.findRequiredViewAsType(source, R.id.featuredLoadingText, "field 'mFeaturedLoadingText'", TextView.class);
    target.mLiveView = Utils.findRequiredView(source, R.id.liveView, "field 'mLiveView'");
    target.mLiveRecyclerView = Utils.findRequiredViewAsType(source, R.id.liveList, "field 'mLiveRecyclerView'", RecyclerView.class);
    target.mLiveLoadingText = Utils.findRequiredViewAsType(source, R.id.liveLoadingText, "field 'mLiveLoadingText'", TextView.class);
    target.mRecentView = Utils.findRequiredView(source, R.id.recentView, "field 'mRecentView'");
    target.mRecentRecyclerView = Utils.findRequiredViewAsType(source, R.id.recentList, "field 'mRecentRecyclerView'", RecyclerView.class);
    target.mRecentLoadingText = Utils.findRequiredViewAsType(source, R.id.recentLoadingText, "field 'mRecentLoadingText'", TextView.class);
    // mMoreTextView is wired to showMoreTags with the same lookup, cast and listener steps as the
    // group and upcoming links above.
    view = Utils.findRequiredView(source, R.id.moreTextView, "field 'mMoreTextView' and method 'showMoreTags'");
    target.mMoreTextView = Utils.castView(view, R.id.moreTextView, "field 'mMoreTextView'", TextView.class);
    view7f0902b9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMoreTags(Utils.<TextView>castParam(p0, "doClick", 0, "showMoreTags", 0, TextView.class));
      }
    });
    target.mTagContainer = Utils.findRequiredViewAsType(source, R.id.tagcontainerLayout, "field 'mTagContainer'", TagContainer.class);
    target.mSectionTextView = Utils.findRequiredViewAsType(source, R.id.sectionTextView, "field 'mSectionTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.calendarTextView, "field 'mCalendarTextView' and method 'onClickCalendarTextView'");
    target.mCalendarTextView = Utils.castView(view, R.id.calendarTextView, "field 'mCalendarTextView'", TextView.class);
    view7f0900af = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCalendarTextView(Utils.<TextView>castParam(p0, "doClick", 0, "onClickCalendarTextView", 0, TextView.class));
      }
    });
    // favoritesView is looked up only for its listener, so the string names just the method and
    // the view is kept solely in view7f090186.
    view = Utils.findRequiredView(source, R.id.favoritesView, "method 'showFavoriteEvents'");
    view7f090186 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The view is passed without castParam, so showFavoriteEvents receives the plain View that
        // was clicked.
        target.showFavoriteEvents(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.noTimeLimitView, "method 'showSustainedEvents'");
    view7f0902ec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSustainedEvents(p0);
      }
    });
  }

  @Override
  public void unbind() {
    TopHeaderView target = this.target;
    // A second unbind throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped from this binding before its fields are cleared, so the binding holds
    // no reference to it afterwards.
    this.target = null;

    target.mAnnouncementView = null;
    target.mAnnouncementRecyclerView = null;
    target.mGroupView = null;
    target.mGroupTextView = null;
    target.mGroupMoreTextView = null;
    target.mGroupRecyclerView = null;
    target.mGroupLoadingText = null;
    target.mUpcomingView = null;
    target.mUpcomingTextView = null;
    target.mUpcomingMoreTextView = null;
    target.mUpcomingRecyclerView = null;
    target.mUpcomingLoadingText = null;
    target.mFeaturedView = null;
    target.mFeaturedTextView = null;
    target.mFeaturedRecyclerView = null;
    target.mFeaturedLoadingText = null;
    target.mLiveView = null;
    target.mLiveRecyclerView = null;
    target.mLiveLoadingText = null;
    target.mRecentView = null;
    target.mRecentRecyclerView = null;
    target.mRecentLoadingText = null;
    target.mMoreTextView = null;
    target.mTagContainer = null;
    target.mSectionTextView = null;
    target.mCalendarTextView = null;

    // Removing the listeners matters because each anonymous listener captured target; while
    // attached, the views would keep the TopHeaderView reachable through them.
    view7f0901c2.setOnClickListener(null);
    view7f0901c2 = null;
    view7f0904b4.setOnClickListener(null);
    view7f0904b4 = null;
    view7f0902b9.setOnClickListener(null);
    view7f0902b9 = null;
    view7f0900af.setOnClickListener(null);
    view7f0900af = null;
    view7f090186.setOnClickListener(null);
    view7f090186 = null;
    view7f0902ec.setOnClickListener(null);
    view7f0902ec = null;
  }
}
