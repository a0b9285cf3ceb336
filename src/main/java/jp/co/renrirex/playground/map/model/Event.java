package jp.co.renrirex.playground.map.model;

import android.text.TextUtils;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.util.PurchaseUtils;

/**
 * Event document of the "events" collection. The id and document reference are not part of the
 * document data and are set by toObject afterwards.
 * <p>
 * Roles live in "managers", a map from user id to a number: above 0 is a manager, 0 (or below) an
 * operator; the owner is the "owner" field. Purchased play limits live in "paymentInfo", a map from
 * invoice id to {startDate, endDate, playLimit} (plan purchase) or {startDate, endDate, extraPlays,
 * paidUserId} (extra plays).
 */
public class Event extends LocalizedDocument {

    // Event types
    public static final String TYPE_SUSTAINED = "sustained";
    public static final String TYPE_SUSTAINED_MULTIPLE = "sustainedMultiple";

    // Values of entryPermission
    public static final String ENTRY_PERMISSION_PLAY = "play";
    public static final String ENTRY_PERMISSION_VIEW = "view";
    public static final String ENTRY_PERMISSION_NONE = "none";

    // Keys inside each paymentInfo entry
    public static final String PAYMENT_START_DATE = "startDate";
    public static final String PAYMENT_END_DATE = "endDate";
    public static final String PAYMENT_PLAY_LIMIT = "playLimit";
    public static final String PAYMENT_EXTRA_PLAYS = "extraPlays";

    private String id;
    private String name;
    private String about;
    private String description;
    private String note;
    private String type;
    private String app;
    private String country;
    private String subdivision;
    private String lv2division;
    private String groupId;
    private String owner;
    private Map<String, Number> managers;
    private String imageUrl;
    private List<String> tags;
    private int ymdStart;
    private int ymdEnd;
    private Date publishedDate;
    private int numPlays;
    private boolean isPublic;
    private boolean closed;
    private boolean entryRequired;
    private boolean entryOpen;
    private String entryPermission;
    private boolean entryNumberRequired;
    private boolean organizerMessagingEnabled;
    private String meetCode;
    private String completionUrl;
    private String ticket;
    private String ticketRequired;
    private boolean permissionsEnabled;
    private Map<String, String> permissions;
    private boolean unlimitedUsers;
    private boolean paidFeatureUnlocked;
    private boolean outOfBoundsEnabled;
    private boolean forceLiveTrack;
    private boolean autoPhotoCheckEnabled;
    private boolean disableDisplayOtherPlayers;
    private String map; // Map document id, or "none" for the plain map
    private String tileUrlTemplate;
    private int tileZoomLevelMin;
    private int tileZoomLevelMax;
    private String vectorFileUrl;
    private Map<String, Map<String, Object>> paymentInfo;

    /**
     * Returns null for a null snapshot or one with no data. Otherwise the id and reference come
     * from the snapshot itself.
     */
    public static Event toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        final Event event = ds.toObject(Event.class);
        if (event == null) {
            return null;
        }
        event.setId(ds.getId());
        event.setDocumentReference(ds.getReference());
        return event;
    }

    @Override
    protected String[] getAllTranslationFields() {
        return new String[] {"name", "about", "description", "note"};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both sustained types (single and multiple) are played without a time limit.
     */
    public boolean isSustained() {
        return TYPE_SUSTAINED.equals(type) || TYPE_SUSTAINED_MULTIPLE.equals(type);
    }

    public boolean isTypeOfNoTimeLimit() {
        return isSustained();
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSubdivision() {
        return subdivision;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }

    public String getLv2division() {
        return lv2division;
    }

    public void setLv2division(String lv2division) {
        this.lv2division = lv2division;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Map<String, Number> getManagers() {
        return managers;
    }

    public void setManagers(Map<String, Number> managers) {
        this.managers = managers;
    }

    /**
     * The owner, or a user whose managers entry is above 0. Operators (0) are not managers.
     */
    public boolean hasManagerPermission(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        if (uid.equals(owner)) {
            return true;
        }
        final Number role = managers != null ? managers.get(uid) : null;
        return role != null && role.longValue() > 0;
    }

    /**
     * The owner, a manager or an operator: any user listed in managers with a value of 0 or more.
     */
    public boolean hasOperatorPermission(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        if (uid.equals(owner)) {
            return true;
        }
        final Number role = managers != null ? managers.get(uid) : null;
        return role != null && role.longValue() >= 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * YYYYMMDD, or 0 when unset.
     */
    public int getYmdStart() {
        return ymdStart;
    }

    public void setYmdStart(int ymdStart) {
        this.ymdStart = ymdStart;
    }

    public int getYmdEnd() {
        return ymdEnd;
    }

    public void setYmdEnd(int ymdEnd) {
        this.ymdEnd = ymdEnd;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public int getNumPlays() {
        return numPlays;
    }

    public void setNumPlays(int numPlays) {
        this.numPlays = numPlays;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isEntryRequired() {
        return entryRequired;
    }

    public void setEntryRequired(boolean entryRequired) {
        this.entryRequired = entryRequired;
    }

    public boolean isEntryOpen() {
        return entryOpen;
    }

    public void setEntryOpen(boolean entryOpen) {
        this.entryOpen = entryOpen;
    }

    /**
     * "play", "view" or "none". Events without the field behave as "play", the value new events
     * get.
     */
    public String getEntryPermission() {
        return entryPermission;
    }

    public void setEntryPermission(String entryPermission) {
        this.entryPermission = entryPermission;
    }

    /**
     * Accepted entrants may play.
     */
    public boolean isEntryPermissionPlayEnabled() {
        return TextUtils.isEmpty(entryPermission) || ENTRY_PERMISSION_PLAY.equals(entryPermission);
    }

    /**
     * Accepted entrants may at least view the map: play includes view.
     */
    public boolean isEntryPermissionViewEnabled() {
        return isEntryPermissionPlayEnabled() || ENTRY_PERMISSION_VIEW.equals(entryPermission);
    }

    public boolean isEntryNumberRequired() {
        return entryNumberRequired;
    }

    public void setEntryNumberRequired(boolean entryNumberRequired) {
        this.entryNumberRequired = entryNumberRequired;
    }

    public boolean isOrganizerMessagingEnabled() {
        return organizerMessagingEnabled;
    }

    public void setOrganizerMessagingEnabled(boolean organizerMessagingEnabled) {
        this.organizerMessagingEnabled = organizerMessagingEnabled;
    }

    public String getMeetCode() {
        return meetCode;
    }

    public void setMeetCode(String meetCode) {
        this.meetCode = meetCode;
    }

    public String getCompletionUrl() {
        return completionUrl;
    }

    public void setCompletionUrl(String completionUrl) {
        this.completionUrl = completionUrl;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicketRequired() {
        return ticketRequired;
    }

    public void setTicketRequired(String ticketRequired) {
        this.ticketRequired = ticketRequired;
    }

    public boolean getPermissionsEnabled() {
        return permissionsEnabled;
    }

    public void setPermissionsEnabled(boolean permissionsEnabled) {
        this.permissionsEnabled = permissionsEnabled;
    }

    /**
     * Maps a group id, or "all", to a permission name.
     */
    public Map<String, String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, String> permissions) {
        this.permissions = permissions;
    }

    public boolean getUnlimitedUsers() {
        return unlimitedUsers;
    }

    public void setUnlimitedUsers(boolean unlimitedUsers) {
        this.unlimitedUsers = unlimitedUsers;
    }

    public boolean getPaidFeatureUnlocked() {
        return paidFeatureUnlocked;
    }

    public void setPaidFeatureUnlocked(boolean paidFeatureUnlocked) {
        this.paidFeatureUnlocked = paidFeatureUnlocked;
    }

    public boolean getOutOfBoundsEnabled() {
        return outOfBoundsEnabled;
    }

    public void setOutOfBoundsEnabled(boolean outOfBoundsEnabled) {
        this.outOfBoundsEnabled = outOfBoundsEnabled;
    }

    public boolean getForceLiveTrack() {
        return forceLiveTrack;
    }

    public void setForceLiveTrack(boolean forceLiveTrack) {
        this.forceLiveTrack = forceLiveTrack;
    }

    public boolean isAutoPhotoCheckEnabled() {
        return autoPhotoCheckEnabled;
    }

    public void setAutoPhotoCheckEnabled(boolean autoPhotoCheckEnabled) {
        this.autoPhotoCheckEnabled = autoPhotoCheckEnabled;
    }

    public boolean getDisableDisplayOtherPlayers() {
        return disableDisplayOtherPlayers;
    }

    public void setDisableDisplayOtherPlayers(boolean disableDisplayOtherPlayers) {
        this.disableDisplayOtherPlayers = disableDisplayOtherPlayers;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public String getTileUrlTemplate() {
        return tileUrlTemplate;
    }

    public void setTileUrlTemplate(String tileUrlTemplate) {
        this.tileUrlTemplate = tileUrlTemplate;
    }

    public int getTileZoomLevelMin() {
        return tileZoomLevelMin;
    }

    public void setTileZoomLevelMin(int tileZoomLevelMin) {
        this.tileZoomLevelMin = tileZoomLevelMin;
    }

    public int getTileZoomLevelMax() {
        return tileZoomLevelMax;
    }

    public void setTileZoomLevelMax(int tileZoomLevelMax) {
        this.tileZoomLevelMax = tileZoomLevelMax;
    }

    public String getVectorFileUrl() {
        return vectorFileUrl;
    }

    public void setVectorFileUrl(String vectorFileUrl) {
        this.vectorFileUrl = vectorFileUrl;
    }

    public Map<String, Map<String, Object>> getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(Map<String, Map<String, Object>> paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    /**
     * The paymentInfo entries in effect now (startDate, if set, not after now; endDate after now),
     * ordered by end date, earliest first. Empty when there are none.
     */
    @Exclude
    public List<Map<String, Object>> getCurrentPayments() {
        final List<Map<String, Object>> current = new ArrayList<>();
        if (paymentInfo == null) {
            return current;
        }
        final Date now = new Date();
        for (Map<String, Object> payment : paymentInfo.values()) {
            if (payment == null) {
                continue;
            }
            final Date start = toDate(payment.get(PAYMENT_START_DATE));
            final Date end = toDate(payment.get(PAYMENT_END_DATE));
            if (end == null || !end.after(now)) {
                continue;
            }
            if (start != null && start.after(now)) {
                continue;
            }
            current.add(payment);
        }
        current.sort(Comparator.comparing(p -> toDate(p.get(PAYMENT_END_DATE))));
        return current;
    }

    /**
     * How many players may play now: unlimited events give PurchaseUtils.DEFAULT_INT_FOR_UNLIMITED.
     * Otherwise the free limit (Consts.MAX_NUM_FREE_PLAYERS), raised to the largest playLimit of a
     * plan in effect, plus the extraPlays of every extra-play purchase in effect. For example a
     * plan of 50 and extras of 5 and 20 give 75.
     */
    @Exclude
    public int getCurrentPlayerLimit() {
        if (unlimitedUsers) {
            return PurchaseUtils.DEFAULT_INT_FOR_UNLIMITED;
        }
        int limit = Consts.MAX_NUM_FREE_PLAYERS;
        int extra = 0;
        for (Map<String, Object> payment : getCurrentPayments()) {
            final Object playLimit = payment.get(PAYMENT_PLAY_LIMIT);
            if (playLimit instanceof Number) {
                limit = Math.max(limit, ((Number) playLimit).intValue());
            }
            final Object extraPlays = payment.get(PAYMENT_EXTRA_PLAYS);
            if (extraPlays instanceof Number) {
                extra += ((Number) extraPlays).intValue();
            }
        }
        if (limit >= PurchaseUtils.MIN_INT_FOR_UNLIMITED) {
            return limit;
        }
        return limit + extra;
    }

    /**
     * The soonest end date among the payments in effect that raise the limit (extra plays or a
     * plan), or null when none is in effect.
     */
    @Exclude
    public Date getEarliestExpireDateForCurrentExtraPlays() {
        Date earliest = null;
        for (Map<String, Object> payment : getCurrentPayments()) {
            if (!(payment.get(PAYMENT_EXTRA_PLAYS) instanceof Number)
                    && !(payment.get(PAYMENT_PLAY_LIMIT) instanceof Number)) {
                continue;
            }
            final Date end = toDate(payment.get(PAYMENT_END_DATE));
            if (end != null && (earliest == null || end.before(earliest))) {
                earliest = end;
            }
        }
        return earliest;
    }

    /**
     * Stored dates come back as Timestamp; values set locally may still be Date.
     */
    private static Date toDate(Object value) {
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }
}
