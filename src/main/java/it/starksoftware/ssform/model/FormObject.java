package it.starksoftware.ssform.model;

/**
 * Ancestor for creating new field types
 */

public interface FormObject {

    boolean isHeader();

    boolean isRequired();

    /**
     * Type key; each implementation shown returns a fixed constant string.
     */
    String getElementType();
}
