// Stand-in for Firebase Cloud Firestore's @Exclude annotation, honoured by the stand-in's object
// mapping (DocumentSnapshot.toObject and writes of plain objects).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Leaves the marked field, getter or setter out of mapping between documents and objects. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Exclude {
}
