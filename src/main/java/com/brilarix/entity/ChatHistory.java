package com.brilarix.entity;

/**
 * Holder for one chat message with its counterpart's profile and push details. Setters store
 * values as given with no checks, so the 0/1 flag fields can hold any int.
 */
public class ChatHistory { 
	/**
	 * Public constant; no member of this class reads it.
	 */
	public static final int VERSION = 5;
	private long messageId;//消息的本地id
	
	private long userId; //消息的另一方
	private String userName;
	private String userHeadUrl;
	private String myHeadUrl;
	
	/**
	 * Starts at 0. This class attaches no meaning to the type code.
	 */
	private int messageType = 0;
	private String message;
	private int voiceLen;
	
	private long messageTime;//消息时间
	
	/**
	 * A fresh instance counts as outgoing, unread and not pinned until the setters say otherwise.
	 */
	private int isCome = 0;//0 是出去，1 是进入
	private int isRead = 0;//0 是未读，1 是已读
	
	private int isTop = 0;//0 是不置顶，1 是置顶
	/**
	 * Kept apart from userName: setting userName does not update the pinyin fields, so callers
	 * must keep them in step.
	 */
	private String userNamePinyin;
	private String userNamePinyinFirstChar;
	/**
	 * The push user id is a string while the channel id is a long. Unset, they are null and 0.
	 */
	private String pushUserId;
	private long pushChannelId;
	private int pushDevType;
	/**
	 * Plain ints with no meaning assigned in this class; both start at 0.
	 */
	private int svip;
	private int admin;
	
	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}
	
	public int getSvip() {
		return svip;
	}
	
	public void setSvip(int svip) {
		this.svip = svip;
	}
	
	public int getAdmin() {
		return admin;
	}
	
	public void setAdmin(int admin) {
		this.admin = admin;
	}
	
	/**
	 * @return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userHeadUrl
	 */
	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	/**
	 * @param userHeadUrl the userHeadUrl to set
	 */
	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	/**
	 * @return the myHeadUrl
	 */
	public String getMyHeadUrl() {
		return myHeadUrl;
	}

	/**
	 * @param myHeadUrl the myHeadUrl to set
	 */
	public void setMyHeadUrl(String myHeadUrl) {
		this.myHeadUrl = myHeadUrl;
	}

	/**
	 * @return the messageType
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the voiceLen
	 */
	public int getVoiceLen() {
		return voiceLen;
	}

	/**
	 * @param voiceLen the voiceLen to set
	 */
	public void setVoiceLen(int voiceLen) {
		this.voiceLen = voiceLen;
	}

	/**
	 * @return the messageTime
	 */
	public long getMessageTime() {
		return messageTime;
	}

	/**
	 * @param messageTime the messageTime to set
	 */
	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}

	/**
	 * @return the isCome
	 */
	public int getIsCome() {
		return isCome;
	}

	/**
	 * @param isCome the isCome to set
	 */
	public void setIsCome(int isCome) {
		this.isCome = isCome;
	}

	/**
	 * @return the isRead
	 */
	public int getIsRead() {
		return isRead;
	}

	/**
	 * @param isRead the isRead to set
	 */
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	/**
	 * @return the userNamePinyin
	 */
	public String getUserNamePinyin() {
		return userNamePinyin;
	}

	/**
	 * @param userNamePinyin the userNamePinyin to set
	 */
	public void setUserNamePinyin(String userNamePinyin) {
		this.userNamePinyin = userNamePinyin;
	}

	/**
	 * @return the userNamePinyinFirstChar
	 */
	public String getUserNamePinyinFirstChar() {
		return userNamePinyinFirstChar;
	}

	/**
	 * @param userNamePinyinFirstChar the userNamePinyinFirstChar to set
	 */
	public void setUserNamePinyinFirstChar(String userNamePinyinFirstChar) {
		this.userNamePinyinFirstChar = userNamePinyinFirstChar;
	}

	/**
	 * @return the pushUserId
	 */
	public String getPushUserId() {
		return pushUserId;
	}

	/**
	 * @param pushUserId the pushUserId to set
	 */
	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}

	/**
	 * @return the pushChannelId
	 */
	public long getPushChannelId() {
		return pushChannelId;
	}

	/**
	 * @param pushChannelId the pushChannelId to set
	 */
	public void setPushChannelId(long pushChannelId) {
		this.pushChannelId = pushChannelId;
	}

	/**
	 * @return the pushDevType
	 */
	public int getPushDevType() {
		return pushDevType;
	}

	/**
	 * @param pushDevType the pushDevType to set
	 */
	public void setPushDevType(int pushDevType) {
		this.pushDevType = pushDevType;
	}

}
