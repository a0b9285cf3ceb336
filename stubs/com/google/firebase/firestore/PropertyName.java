// Stand-in for Firebase Cloud Firestore's @PropertyName annotation, honoured by the stand-in's object
// mapping (DocumentSnapshot.toObject and writes of plain objects).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Gives the document field name for the marked field, getter, setter or enum constant. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
