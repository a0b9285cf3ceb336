/*
 * Maps one board message to and from Firestore as a bean: Firestore fills the fields through the
 * matching setters. toObject then adds the document id and reference, which are not part of the
 * data. PostListActivity deletes a post through the reference kept by LocalizedDocument.
 * getAllTranslationFields names message as the only field handed to LocalizedDocument's
 * translation support.
 */
package jp.co.renrirex.playground.map.messaging;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

import jp.co.renrirex.playground.map.model.LocalizedDocument;

/**
 * Message of an event's board. type is "public" (shown to participants) or "private" (between a
 * participant and the organizers); senderType "organizer" marks organizer posts. categoryId and
 * targetUserId are "__all__" for posts to everyone. The message can be translated. The id and
 * reference are set by toObject.
 */
public class Post extends LocalizedDocument {

    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_PRIVATE = "private";
    public static final String SENDER_TYPE_ORGANIZER = "organizer";
    public static final String ALL = "__all__";

    /**
     * Set by toObject after the mapping, so a post built that way always carries its document id.
     */
    private String id; // from document snapshot
    private String type;
    private String eventId;
    private String eventName;
    private String categoryId;
    private String categoryName;
    private String senderId;
    private String senderType;
    private String targetUserId;
    private String message;
    /**
     * Sent as a java.util.Date by PostListActivity; Firestore stores it as a timestamp and maps it
     * back to a Date here.
     */
    private Date sendDate;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Post() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Post toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // Firestore's toObject returns null for a snapshot whose document does not exist, which
        // the check below passes on.
        final Post post = ds.toObject(Post.class);
        if (post == null) {
            return null;
        }
        post.setId(ds.getId());
        // The reference is what onPostSelected in PostListActivity deletes through; a post without
        // one cannot be deleted there.
        post.setDocumentReference(ds.getReference());
        return post;
    }

    @Override
    protected String[] getAllTranslationFields() {
        // A new array is built on every call, so callers may change it.
        return new String[] {"message"};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrivate() {
        // The comparison starts from the constant, so a null type gives false instead of throwing.
        return TYPE_PRIVATE.equals(type);
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderType() {
        return senderType;
    }

    public void setSenderType(String senderType) {
        this.senderType = senderType;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }
}
