/*
 * Resolves this module's two list-item layouts to their data-binding classes for the data-binding
 * runtime. getDataBinder turns a layout resource ID into a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the one tag string each layout
 * carries, and builds the matching binding. getLayoutId does the reverse, from tag string to
 * resource ID, through InnerLayoutIdLookup. collectDependencies hands back the mappers of two
 * library modules so that layouts not known here can be resolved there.
 */
package jp.co.renrirex.playground;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renrirex.playground.databinding.ItemUserStatsRowBindingImpl;
import jp.co.renrirex.playground.databinding.ItemUserStatsSectionHeaderBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ITEMUSERSTATSROW = 1;

  private static final int LAYOUT_ITEMUSERSTATSSECTIONHEADER = 2;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and a result
   * of 0 means the layout does not belong to this module.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(jp.co.renrirex.playground.R.layout.item_user_stats_row, LAYOUT_ITEMUSERSTATSROW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(jp.co.renrirex.playground.R.layout.item_user_stats_section_header, LAYOUT_ITEMUSERSTATSSECTIONHEADER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Layouts from other modules fall through to the final return of null, leaving them to the
    // mappers from collectDependencies.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMUSERSTATSROW: {
          // A tag other than the expected one means the view was not inflated from this layout, so
          // a mismatch throws instead of binding the wrong class.
          if ("layout/item_user_stats_row_0".equals(tag)) {
            return new ItemUserStatsRowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_user_stats_row is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMUSERSTATSSECTIONHEADER: {
          if ("layout/item_user_stats_section_header_0".equals(tag)) {
            return new ItemUserStatsSectionHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_user_stats_section_header is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Neither layout here is bound from several root views, so even a recognised layout only has
    // its first view's tag checked and still ends in null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag yields 0, the same "not ours" value used by the layout lookup above.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only ID 0 is registered, so any other ID returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new it.starksoftware.ssform.DataBinderMapperImpl());
    return result;
  }

  /**
   * Being a nested static class, this table is filled only on its first use, not when the outer
   * class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/item_user_stats_row_0", jp.co.renrirex.playground.R.layout.item_user_stats_row);
      sKeys.put("layout/item_user_stats_section_header_0", jp.co.renrirex.playground.R.layout.item_user_stats_section_header);
    }
  }
}
