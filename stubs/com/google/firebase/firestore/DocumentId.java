// Stand-in for Firebase Cloud Firestore's @DocumentId annotation, honoured by the stand-in's object
// mapping (DocumentSnapshot.toObject and writes of plain objects).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a String or DocumentReference field or setter that toObject fills with the document's id or reference; it is not written back. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DocumentId {
}
