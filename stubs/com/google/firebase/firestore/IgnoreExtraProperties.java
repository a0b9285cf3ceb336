// Stand-in for Firebase Cloud Firestore's @IgnoreExtraProperties annotation, honoured by the stand-in's object
// mapping (DocumentSnapshot.toObject and writes of plain objects).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Silences the warning for document fields that the class has no property for. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IgnoreExtraProperties {
}
