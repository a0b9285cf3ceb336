/*
 * Model for a section header that carries only a title, set through a chained setter. Its isHeader
 * result of true marks it as a grouping row rather than an input.
 */
package it.starksoftware.ssform.model;

/**
 * A section header in the Form is represented by an object of this class.
 */
public class FormHeader implements FormObject {

    /**
     * Null until setTitle is called.
     */
    private String mTitle;

    public static FormHeader createInstance() {
        return new FormHeader();
    }

    public FormHeader setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getElementType() {
        return "Header";
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public boolean isRequired() {
        // A header holds no value, so it is never required.
        return false;
    }
}
