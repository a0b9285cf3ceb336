/*
 * Square variant of the image view element that re-declares the parent's chained setters and
 * reports its own element type string.
 */
package it.starksoftware.ssform.model;

public class FormElementSquareImageView extends FormElementImageView {

    public static FormElementSquareImageView createInstance() {
        return new FormElementSquareImageView();
    }

    /**
     * The casts narrow the return type so chained calls keep the subclass type.
     */
    public FormElementSquareImageView setTitle(String mTitle) {
        return (FormElementSquareImageView) super.setTitle(mTitle);
    }

    public FormElementSquareImageView setTag(int mTag) {
        return (FormElementSquareImageView) super.setTag(mTag);
    }

    public String getElementType() {
        return "SquareImageView";
    }
}
