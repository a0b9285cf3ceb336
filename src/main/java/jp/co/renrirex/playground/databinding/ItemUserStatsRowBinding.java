package jp.co.renrirex.playground.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.renrirex.playground.R;

/**
 * Binding for R.layout.item_user_stats_row that exposes the row's two text views. Instances are
 * obtained through inflate or bind.
 */
public abstract class ItemUserStatsRowBinding extends ViewDataBinding {
  @NonNull
  public final TextView leftText;

  @NonNull
  public final TextView rightText;

  protected ItemUserStatsRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView leftText, TextView rightText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.leftText = leftText;
    this.rightText = rightText;
  }

  @NonNull
  public static ItemUserStatsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent. The four-argument overload does the actual inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object and is used by the DataBinding Library to avoid
   * the need to change the method signature in case the DataBinding Component changes
   * (compile/runtime dependency).
   * Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} to avoid the cast.
   */
  @NonNull
  @Deprecated
  @SuppressWarnings("unused")
  public static ItemUserStatsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the row is added to root. With false, root only supplies the layout
    // params, and a null root means none are applied.
    return ViewDataBinding.<ItemUserStatsRowBinding>inflateInternal(inflater, R.layout.item_user_stats_row, root, attachToRoot, component);
  }

  @NonNull
  public static ItemUserStatsRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout_ attributes on the row's root element have no parent
    // to apply against.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object and is used by the DataBinding Library to avoid
   * the need to change the method signature in case the DataBinding Component changes
   * (compile/runtime dependency).
   * Use {@link #inflate(LayoutInflater)} to avoid the cast.
   */
  @NonNull
  @Deprecated
  @SuppressWarnings("unused")
  public static ItemUserStatsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemUserStatsRowBinding>inflateInternal(inflater, R.layout.item_user_stats_row, null, false, component);
  }

  /**
   * The view must be the root of an item_user_stats_row layout.
   */
  public static ItemUserStatsRowBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object and is used by the DataBinding Library to avoid
   * the need to change the method signature in case the DataBinding Component changes
   * (compile/runtime dependency).
   * Use {@link #bind(View)} to avoid the cast.
   */
  @Deprecated
  @SuppressWarnings("unused")
  public static ItemUserStatsRowBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the layout id, so passing a view from another layout does not give a
    // usable row binding.
    return (ItemUserStatsRowBinding)bind(component, view, R.layout.item_user_stats_row);
  }
}
