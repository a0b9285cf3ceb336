/*
 * Stand-in for AndroidTagView (co.lujun:androidtagview, not served): a ViewGroup that lays out tags
 * (TagView) left to right, wrapping to new lines. Tags can carry their own colours
 * ({background, border, text, selected background}); taps and long taps reach the
 * OnTagClickListener only while tags are clickable.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends ViewGroup {

    private static final int DEFAULT_BACKGROUND = Color.parseColor("#33F44336");
    private static final int DEFAULT_BORDER = Color.parseColor("#88F44336");
    private static final int DEFAULT_TEXT = Color.parseColor("#FF666666");

    private final List<String> tags = new ArrayList<>();
    private TagView.OnTagClickListener onTagClickListener;
    private boolean tagViewClickable;
    private int tagBackgroundColor = DEFAULT_BACKGROUND;
    private int tagBorderColor = DEFAULT_BORDER;
    private int tagTextColor = DEFAULT_TEXT;
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        horizontalSpacing = Math.round(5 * density);
        verticalSpacing = Math.round(5 * density);
    }

    public void setTags(List<String> newTags) {
        setTags(newTags, null);
    }

    /** Each colour array is {background, border, text, selected background}; missing ones use the defaults. */
    public void setTags(List<String> newTags, List<int[]> colors) {
        removeAllTags();
        if (newTags == null) {
            return;
        }
        for (int i = 0; i < newTags.size(); i++) {
            int[] color = (colors != null && i < colors.size()) ? colors.get(i) : null;
            addTagView(newTags.get(i), color, tags.size());
        }
    }

    public void addTag(String text) {
        addTagView(text, null, tags.size());
    }

    public void removeTag(int position) {
        if (position < 0 || position >= tags.size()) {
            return;
        }
        tags.remove(position);
        removeViewAt(position);
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    /** A copy of the tags' texts, in order. */
    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void setIsTagViewClickable(boolean clickable) {
        tagViewClickable = clickable;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setClickable(clickable);
            getChildAt(i).setLongClickable(clickable);
        }
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    /** Default background for tags added from now on. */
    public void setTagBackgroundColor(int color) {
        tagBackgroundColor = color;
    }

    private void addTagView(String text, int[] color, int position) {
        TagView tagView = new TagView(getContext(), text);
        // Only the first three entries are read, so the selected background never shows here. An
        // array shorter than three drops all of its colours, not just the missing ones. The
        // library also uses the fourth, selected, colour.
        if (color != null && color.length >= 3) {
            tagView.setTagColors(color[0], color[1], color[2]);
        } else {
            tagView.setTagColors(tagBackgroundColor, tagBorderColor, tagTextColor);
        }
        // Only onTagClick and onTagLongClick are ever called here, because nothing in this stub
        // drags tags or shows a cross. The library can also call onSelectedTagDrag and
        // onTagCrossClick once dragging or the cross is enabled.
        tagView.setOnClickListener(v -> {
            if (tagViewClickable && onTagClickListener != null) {
                int index = indexOfChild(v);
                onTagClickListener.onTagClick(index, tags.get(index));
            }
        });
        tagView.setOnLongClickListener(v -> {
            if (tagViewClickable && onTagClickListener != null) {
                int index = indexOfChild(v);
                onTagClickListener.onTagLongClick(index, tags.get(index));
                return true;
            }
            return false;
        });
        tagView.setClickable(tagViewClickable);
        tagView.setLongClickable(tagViewClickable);
        tags.add(position, text);
        addView(tagView, position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = maxWidth == Integer.MAX_VALUE
                ? Integer.MAX_VALUE : maxWidth - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        int childSpec = MeasureSpec.makeMeasureSpec(
                innerWidth == Integer.MAX_VALUE ? 0 : Math.max(0, innerWidth),
                innerWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (lineWidth > 0 && lineWidth + horizontalSpacing + w > innerWidth) {
                usedWidth = Math.max(usedWidth, lineWidth);
                totalHeight += lineHeight + verticalSpacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
        }
        usedWidth = Math.max(usedWidth, lineWidth);
        totalHeight += lineHeight;

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerRight = (r - l) - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > innerRight) {
                x = getPaddingLeft();
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + horizontalSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
