/*
 * Holds one user's account, reading statistics and bookstore data parsed from JSON, with Gson's
 * @SerializedName mapping the server's snake_case keys onto the fields. Most members are plain
 * getters and setters. The logic sits in the predicates that derive login method, bookstore role,
 * expiry and official status from the raw fields, and in equals and hashCode, which look only at
 * id, userId and headImgUrl.
 */
package com.normeto.playbook.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class UserInfo{
    
    private int id;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("nickname")
	private String nickName;
    @SerializedName("headimgurl")
    private String headImgUrl;
    @SerializedName("created_at")
    private int createdAt;
    @SerializedName("last_login_at")
    private int lastLoginAt;
    @SerializedName("secret_key")
 	private String secretKey;
    @SerializedName("binded_at")
    private int boundAt;
    /**
     * Starts as the empty string rather than null, so when the key is absent isLoggedWX compares
     * "" with "wechat" and returns false.
     */
    @SerializedName("type")
    private String userType = "";
    @SerializedName("book_num")
    private int bookNum;
    
    /**阅读数量**/
    @SerializedName("read_num")
    private int readNum;
    /**累计阅读时长**/
    @SerializedName("read_time")
    private int readTime;
    
    @SerializedName("bookstore")
    private String bookStore;
    
    /**
     * A value of 0 or less counts as having no bookstore in isBookStoreMember and isOrdinary,
     * whatever the name holds.
     */
    @SerializedName("bookstore_id")
    private int bookStoreId;
    
    @SerializedName("qq")
    private String qq;
    
    /**
     * 书社logo
     */
    @SerializedName("bookstore_logo")
    private String bookStoreLogo;
    
    /**
     * 是否是书社店主
     * 1是，0否
     */
    @SerializedName("bookstore_owner")
    private int bookStoreOwner;
    
    /**
     * 书社店主头像url
     */
    @SerializedName("bookstore_owner_headimgurl")
    private String bookStoreOwnerHeadUrl;
    
    
    /**
     * 书社发布方式
     */
    @SerializedName("bookstore_publish_mode")
    private int bookStorePublishMode;
    
    /**
     * 成员数量 
     */
    @SerializedName("member_num")
    private int memberCount;
    
    @SerializedName("phone")
    private String phone;
    
    /**
     * 听的录音数量
     */
    @SerializedName("audio_num")
    private int audioCount;
    /**
     * 录音播放比率
     */
    @SerializedName("audio_play_rate")
    private float audioPlayRate;
    
    /**
     * 成员使用率
     */
    @SerializedName("member_use_rate")
    private float memberUseRate;
    
    @SerializedName("session_id")
    private String sessionId;
    
    /**
     * The raw value may be negative: getRemainDays clamps it, while isExpire reads it directly.
     */
    @SerializedName("remain_days")
    private int remainDays;
    
    /**
     * 是否官方账号，1是
     */
    @SerializedName("official")
    private int official;
    
    /**
     * 书社所属班级
     */
    private String myClass;
    
    @SerializedName("reply_count")
    private int replyCount;
    
    public int getBoundAt() {
		return boundAt;
	}

	public void setBoundAt(int boundAt) {
		this.boundAt = boundAt;
	}

	public int getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(int createdAt) {
		this.createdAt = createdAt;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLastLoginAt() {
		return lastLoginAt;
	}

	public void setLastLoginAt(int lastLoginAt) {
		this.lastLoginAt = lastLoginAt;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getReadNum() {
		return readNum;
	}

	public void setReadNum(int readNum) {
		this.readNum = readNum;
	}

	public int getReadTime() {
		return readTime;
	}

	public void setReadTime(int readTime) {
		this.readTime = readTime;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getBookNum() {
		return bookNum;
	}

	public void setBookNum(int bookNum) {
		this.bookNum = bookNum;
	}

	/**
	 * Identity rests on id, userId and headImgUrl alone, and TextUtils.equals treats two null URLs
	 * as equal, so two instances that differ only in nickname, phone or counters compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        if (id != userInfo.id) return false;
        if (userId != userInfo.userId) return false;
        if (!TextUtils.equals(headImgUrl, userInfo.headImgUrl)) return false;

        return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, so equal objects hash alike, and a null
		// headImgUrl contributes 0. Example: headImgUrl null, id 2, userId 7 gives 2, then 2*31+7
		// = 69.
		int result = headImgUrl != null ? headImgUrl.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + userId;
        return result;
	}
    
	/**
	 * True for a "wechat" type or for any non-empty phone. TextUtils.isEmpty treats null and ""
	 * alike, so phone null with userType "" gives false.
	 */
	public boolean isLogged(){
		 return TextUtils.equals(userType, "wechat") || !TextUtils.isEmpty(phone);
	}
	
	/**
	 * Matches the type string exactly, case included, so "WeChat" returns false.
	 */
	public boolean isLoggedWX(){
		 return TextUtils.equals(userType, "wechat");
	}
	
	public boolean isLoggedPhone(){
		 return !TextUtils.isEmpty(phone);
	}

	public String getBookStore() {
		return bookStore;
	}

	public void setBookStore(String bookStore) {
		this.bookStore = bookStore;
	}

	public int getBookStoreOwner() {
		return bookStoreOwner;
	}

	public void setBookStoreOwner(int bookStoreOwner) {
		this.bookStoreOwner = bookStoreOwner;
	}

	public String getBookStoreLogo() {
		return bookStoreLogo;
	}

	public void setBookStoreLogo(String bookStoreLogo) {
		this.bookStoreLogo = bookStoreLogo;
	}

	public int getBookStorePublishMode() {
		return bookStorePublishMode;
	}

	public void setBookStorePublishMode(int bookStorePublishMode) {
		this.bookStorePublishMode = bookStorePublishMode;
	}

	public int getBookStoreId() {
		return bookStoreId;
	}

	public void setBookStoreId(int bookStoreId) {
		this.bookStoreId = bookStoreId;
	}
	
	/**
	 * Requires the owner flag to be exactly 1 and a non-null bookstore name. An empty name still
	 * passes, since only null is checked.
	 */
	public boolean isBookStoreOwner(){
		return bookStoreOwner == 1 && bookStore != null;
	}
	
	/**
	 * Example: owner flag 0, bookStoreId 5 and bookStore "x" give true. The same values with
	 * bookStoreId 0 give false here and true from isOrdinary.
	 */
	public boolean isBookStoreMember(){
	    return bookStoreOwner == 0 && bookStoreId > 0 && bookStore != null;
	}
	
	/**
	 * True when either the name is null or the id is not positive, regardless of the owner flag.
	 */
	public boolean isOrdinary(){
	    return bookStore == null || bookStoreId <=0;	
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public float getAudioPlayRate() {
		return audioPlayRate;
	}

	public void setAudioPlayRate(float audioPlayRate) {
		this.audioPlayRate = audioPlayRate;
	}

	public float getMemberUseRate() {
		return memberUseRate;
	}

	public void setMemberUseRate(float memberUseRate) {
		this.memberUseRate = memberUseRate;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getRemainDays() {
		// Negative counts read as 0. A stored -3 returns 0 here, while isExpire still sees -3.
		return remainDays > 0 ? remainDays : 0;
	}
	
	/**
	 * Owners and members never count as expired. Anyone else expires once the raw remainDays is 0
	 * or less, so an ordinary user with 0 days returns true.
	 */
	public boolean isExpire(){
	    return !isBookStoreMember() && !isBookStoreOwner() && remainDays <=0;
	}

	public void setRemainDays(int remainDays) {
		this.remainDays = remainDays;
	}

	public int getOfficial() {
		return official;
	}

	public void setOfficial(int official) {
		this.official = official;
	}
	
	/**
	 * Only the value 1 counts; 0, 2 or any other number returns false.
	 */
	public boolean isOfficial(){
	    return official == 1;
	}

	public String getBookStoreOwnerHeadUrl() {
		return bookStoreOwnerHeadUrl;
	}

	public void setBookStoreOwnerHeadUrl(String bookStoreOwnerHeadUrl) {
		this.bookStoreOwnerHeadUrl = bookStoreOwnerHeadUrl;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMyClass() {
		return myClass;
	}

	public void setMyClass(String myClass) {
		this.myClass = myClass;
	}
	
}
