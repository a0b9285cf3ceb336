// Stand-in for Firebase Cloud Firestore's @ServerTimestamp annotation, honoured by the stand-in's object
// mapping (DocumentSnapshot.toObject and writes of plain objects).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Date or Timestamp field or getter that, when null, is written as the server time. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}
