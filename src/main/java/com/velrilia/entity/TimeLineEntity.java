/*
 * One entry of a timeline feed: id, type and birth strings, the like state with a count and the
 * liking users, a comment snapshot, and the poster's UserTinyEntity. HotTimeLineEntity carries
 * these same fields and adds a ContentEntity.
 */
package com.velrilia.entity;

import java.util.ArrayList;

public class TimeLineEntity {

    /**
     * isLiked and likedNum are separate strings; setting one does not update the other, so code
     * that toggles a like has to change both.
     */
    private String isLiked;
    private String birthId;
    private String birthType;
    private String ct;
    private String id;
    private UserTinyEntity userTiny;
    /**
     * The setter stores the list as given and the getter returns the same instance, so edits
     * through it are seen by every holder.
     */
    private ArrayList<UserBriefEntity> likedUser;
    /**
     * Stays null until setCommentSnapshot is called.
     */
    private CommentSnapshotEntity commentSnapshot;
    private String likedNum;
    private String type;

    public ArrayList<UserBriefEntity> getLikedUser() {
        return likedUser;
    }

    public void setLikedUser(ArrayList<UserBriefEntity> likedUser) {
        this.likedUser = likedUser;
    }

    public CommentSnapshotEntity getCommentSnapshot() {
        return commentSnapshot;
    }

    public void setCommentSnapshot(CommentSnapshotEntity commentSnapshot) {
        this.commentSnapshot = commentSnapshot;
    }

    public String getLikedNum() {
        return likedNum;
    }

    public void setLikedNum(String likedNum) {
        this.likedNum = likedNum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(String isLiked) {
        this.isLiked = isLiked;
    }

    public String getBirthId() {
        return birthId;
    }

    public void setBirthId(String birthId) {
        this.birthId = birthId;
    }

    public String getBirthType() {
        return birthType;
    }

    public void setBirthType(String birthType) {
        this.birthType = birthType;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserTinyEntity getUserTiny() {
        return userTiny;
    }

    public void setUserTiny(UserTinyEntity userTiny) {
        this.userTiny = userTiny;
    }

    @Override
    public String toString() {
        // Prints the ids, the birth fields, isLiked and userTiny; likedUser, commentSnapshot,
        // likedNum and type are not included.
        return "TimeLineEntity [birthId=" + birthId + ", birthType=" + birthType + ", ct=" + ct + ", id=" + id + ", isLiked="
                + isLiked + ", userTiny=" + userTiny + "]";
    }

}
