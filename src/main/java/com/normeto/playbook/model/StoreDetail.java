/*
 * Holds store statistics read from JSON: collected books, joined and remaining members, audio
 * count and a member usage rate.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

public class StoreDetail {

    @SerializedName("collected_book_num")
    private int collectedBookNum;
    @SerializedName("joined_member_num")
    private int joinedMemberNum;
    @SerializedName("remain_member_num")
    private int remainMemberNum;
    @SerializedName("audio_num")
    private int audioNum;
    /**
     * A float, unlike the other counts, so it can carry a fractional rate from the JSON.
     */
    @SerializedName("member_use_rate")
    private float memberUsedRate;

    public int getCollectedBookNum () {
        return collectedBookNum;
    }

    public void setCollectedBookNum (int collectedBookNum) {
        this.collectedBookNum = collectedBookNum;
    }

    public int getJoinedMemberNum () {
        return joinedMemberNum;
    }

    public void setJoinedMemberNum (int joinedMemberNum) {
        this.joinedMemberNum = joinedMemberNum;
    }

    public int getRemainMemberNum () {
        return remainMemberNum;
    }

    public void setRemainMemberNum (int remainMemberNum) {
        this.remainMemberNum = remainMemberNum;
    }

    public int getAudioNum () {
        return audioNum;
    }

    public void setAudioNum (int audioNum) {
        this.audioNum = audioNum;
    }

    public float getMemberUsedRate () {
        return memberUsedRate;
    }

    public void setMemberUsedRate (float memberUsedRate) {
        this.memberUsedRate = memberUsedRate;
    }
}
