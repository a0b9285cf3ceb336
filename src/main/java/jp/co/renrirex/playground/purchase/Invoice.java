/*
 * Data holder that Firestore fills through its getter and setter pairs. toObject maps each
 * document field to the property of the same name and then adds the document id, which is not a
 * field. The customData helpers read loosely typed map values by checking their type.
 * getExpirationStatusString turns expirationDate into display text relative to the current time.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.Map;

import jp.co.renrirex.playground.R;

/**
 * Invoice document of the "invoices" collection, written by PurchaseUtils.createPendingInvoice and
 * made valid once the store confirms the purchase. type is "event" (play limit plan),
 * "event_ext" (extra plays) or a paid-course type; customData holds what the purchase granted
 * (startDate, endDate, playLimit, extraPlays, ...).
 */
public class Invoice {

    private String id; // from document snapshot
    private String user;
    private String type;
    private String localizedPrice;
    private String event;
    private String eventName;
    private String category;
    private String categoryName;
    private String packageId;
    private String productName;
    private String store;
    private Date createdDate;
    private Date expirationDate;
    /**
     * A primitive, so a document without the field gives false, the same as a pending invoice. The
     * history screen lists only invoices where this is true.
     */
    private boolean valid;
    private String status;
    /**
     * Values keep Firestore's types: whole numbers come back as Long, decimals as Double and dates
     * as Timestamp. Read them through getCustomDateData and getCustomNumberData.
     */
    private Map<String, Object> customData;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Invoice() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Invoice toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        // Firestore maps fields by property name and returns null when the document does not
        // exist.
        final Invoice invoice = ds.toObject(Invoice.class);
        if (invoice == null) {
            return null;
        }
        // The id is set after mapping because it comes from the snapshot, not from the document's
        // fields.
        invoice.setId(ds.getId());
        return invoice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * User id of the buyer.
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    /**
     * Event id.
     */
    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Category id, for paid courses.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * A date in customData (stored dates come back as Timestamp), or null.
     */
    public Date getCustomDateData(String key) {
        if (customData == null) {
            return null;
        }
        final Object value = customData.get(key);
        // Firestore returns stored dates as Timestamp. A Date is also accepted, for example when
        // customData was filled in locally.
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        // A missing key, a null value or any other type all give null.
        return null;
    }

    /**
     * A number in customData, or null.
     */
    public Number getCustomNumberData(String key) {
        if (customData == null) {
            return null;
        }
        final Object value = customData.get(key);
        // Callers choose the width. intValue on a Long of 5 gives 5, and on a Double of 2.5 it
        // gives 2.
        return value instanceof Number ? (Number) value : null;
    }

    /**
     * "Purchased (Expiry yyyy/MM/dd HH:mm)" while the invoice is in effect, the expired text once
     * its expiration date has passed.
     */
    public String getExpirationStatusString(Context context) {
        // Without an expiration date, only the purchased text is shown, with no expiry part.
        if (expirationDate == null) {
            return context.getString(R.string.purchased);
        }
        // Not after means the exact moment of expiration already counts as expired.
        if (!expirationDate.after(new Date())) {
            return context.getString(R.string.term_in_effect_expired);
        }
        // The pattern prints zero-padded fields on a 24-hour clock, so day 5 at 9:07 in the
        // evening shows as 05 and 21:07.
        return context.getString(R.string.purchased)
                + " (" + context.getString(R.string.expiry) + " "
                + DateFormat.format("yyyy/MM/dd HH:mm", expirationDate) + ")";
    }
}
