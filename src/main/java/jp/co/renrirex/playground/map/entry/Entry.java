/*
 * Entry is a plain data holder that Firestore fills by field name through its public no-argument
 * constructor and its getters and setters. The static toObject also copies in the document id,
 * which is not part of the document's data. Any field is null when the document lacks it.
 */
package jp.co.renrirex.playground.map.entry;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

/**
 * Entry document of the "entries" collection: one user's request to take part in an event
 * category, and the organizer's answer. status is "pending", "accepted", "rejected" or
 * "cancelled"; presence (set by the organizer after acceptance) is "present", "absent" or
 * "unknown".
 */
public class Entry {

    /**
     * Because it has a setter, ds.toObject would also fill it from a stored "id" field; toObject
     * then overwrites it with the document id.
     */
    private String id; // from document snapshot
    private String eventId;
    private String eventName;
    private String categoryId;
    private String categoryName;
    private String userId;
    private String status;
    private String presence;
    /**
     * Firestore timestamps are turned into Date when the document is mapped, and the same holds
     * for responseDate.
     */
    private Date requestDate;
    private String requestMessage;
    private String responseMessage;
    private Date responseDate;
    private String hostUserId;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Entry() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Entry toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // ds.toObject gives null for a document that does not exist and throws when a stored value
        // cannot be mapped to a field's type.
        final Entry entry = ds.toObject(Entry.class);
        if (entry == null) {
            return null;
        }
        // Set after mapping, so the document id takes the place of any stored "id" value.
        entry.setId(ds.getId());
        return entry;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPresence() {
        return presence;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public void setRequestMessage(String requestMessage) {
        this.requestMessage = requestMessage;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Date getResponseDate() {
        return responseDate;
    }

    public void setResponseDate(Date responseDate) {
        this.responseDate = responseDate;
    }

    public String getHostUserId() {
        return hostUserId;
    }

    public void setHostUserId(String hostUserId) {
        this.hostUserId = hostUserId;
    }
}
