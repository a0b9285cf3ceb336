package jp.co.renrirex.playground.map.group;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

/**
 * Group document of the "groups" collection. The group id is the document id and is set by
 * toObject. memberCount is kept by GroupUtils as the number of active memberships.
 */
public class Group {

    private String groupId; // from document snapshot
    private String name;
    private String about;
    private String iconUrl;
    private String imageUrl;
    private String country;
    private boolean approvalOnly;
    private int memberCount;
    private boolean paidFeatureUnlocked;
    private boolean unlimitedUsers;
    private Date createdAt;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Group() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Group toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        final Group group = ds.toObject(Group.class);
        if (group == null) {
            return null;
        }
        group.setGroupId(ds.getId());
        return group;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Joining needs the approval of an owner or manager.
     */
    public boolean isApprovalOnly() {
        return approvalOnly;
    }

    public void setApprovalOnly(boolean approvalOnly) {
        this.approvalOnly = approvalOnly;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public boolean isPaidFeatureUnlocked() {
        return paidFeatureUnlocked;
    }

    public void setPaidFeatureUnlocked(boolean paidFeatureUnlocked) {
        this.paidFeatureUnlocked = paidFeatureUnlocked;
    }

    public boolean isUnlimitedUsers() {
        return unlimitedUsers;
    }

    public void setUnlimitedUsers(boolean unlimitedUsers) {
        this.unlimitedUsers = unlimitedUsers;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
