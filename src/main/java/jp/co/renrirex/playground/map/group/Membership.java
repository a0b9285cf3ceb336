package jp.co.renrirex.playground.map.group;

import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;

import jp.co.renrirex.playground.R;

/**
 * Membership document of the "memberships" collection, one per group and user, with the id
 * "&lt;groupId&gt;_&lt;userId&gt;". role is "owner", "manager" or "member"; status is "pending",
 * "active" or "rejected".
 */
public class Membership {

    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_MANAGER = "manager";
    public static final String ROLE_MEMBER = "member";

    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_REJECTED = "rejected";

    private String id; // from document snapshot
    private String groupId;
    private String userId;
    private String role;
    private String status;
    private Date createdAt;
    private Date joinedAt;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public Membership() { }

    /**
     * Returns null for a null snapshot or one with no data.
     */
    public static Membership toObject(DocumentSnapshot ds) {
        if (ds == null) {
            return null;
        }
        final Membership membership = ds.toObject(Membership.class);
        if (membership == null) {
            return null;
        }
        membership.setId(ds.getId());
        return membership;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Sort rank of the role: owner 0, manager 1, member 2, anything else 3.
     */
    public int getRoleId() {
        if (ROLE_OWNER.equals(role)) {
            return 0;
        } else if (ROLE_MANAGER.equals(role)) {
            return 1;
        } else if (ROLE_MEMBER.equals(role)) {
            return 2;
        }
        return 3;
    }

    public String getRoleName(Context context) {
        if (ROLE_OWNER.equals(role)) {
            return context.getString(R.string.group_owner);
        } else if (ROLE_MANAGER.equals(role)) {
            return context.getString(R.string.group_manager);
        } else if (ROLE_MEMBER.equals(role)) {
            return context.getString(R.string.group_member);
        }
        return context.getString(R.string.unknown);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return STATUS_ACTIVE.equals(status);
    }

    /**
     * An active owner or manager.
     */
    public boolean isOwnerOrManager() {
        return isActive() && (ROLE_OWNER.equals(role) || ROLE_MANAGER.equals(role));
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(Date joinedAt) {
        this.joinedAt = joinedAt;
    }
}
