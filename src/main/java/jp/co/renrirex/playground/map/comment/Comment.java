/*
 * Holds one Firestore comment document as a bean that Firestore fills by matching document fields
 * to its setters. The static toObject wraps that mapping and then adds the snapshot's id and
 * reference, neither of which is a field of the stored data. getAllTranslationFields tells the
 * LocalizedDocument base which field it may translate. The remaining getters and setters carry no
 * logic.
 */
package jp.co.renrirex.playground.map.comment;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

import jp.co.renrirex.playground.map.model.LocalizedDocument;

/**
 * Comment document of a "comments" subcollection (under an activity, a team activity or a group).
 * The text is in "comment" and can be translated. The id and reference are set by toObject.
 */
public class Comment extends LocalizedDocument {

    /**
     * Stays null on an instance built by ds.toObject alone; only the static toObject below fills
     * it.
     */
    private String id; // from document snapshot
    private String user;
    private String comment;
    private Date createdDate;
    private String parentCollectionId;
    private String parentDocumentId;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Comment() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Comment toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // Firestore returns null here for a snapshot whose document does not exist, which is
        // handled just below.
        final Comment comment = ds.toObject(Comment.class);
        if (comment == null) {
            return null;
        }
        // Set after mapping, so the snapshot's own id wins over any "id" value the document data
        // might carry.
        comment.setId(ds.getId());
        comment.setDocumentReference(ds.getReference());
        return comment;
    }

    @Override
    protected String[] getAllTranslationFields() {
        // Only the comment text is offered for translation; the user id, date and parent ids are
        // never touched.
        return new String[] {"comment"};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * User id of the writer.
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getParentCollectionId() {
        return parentCollectionId;
    }

    public void setParentCollectionId(String parentCollectionId) {
        this.parentCollectionId = parentCollectionId;
    }

    public String getParentDocumentId() {
        return parentDocumentId;
    }

    public void setParentDocumentId(String parentDocumentId) {
        this.parentDocumentId = parentDocumentId;
    }
}
