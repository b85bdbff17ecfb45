package com.brilarix.entity;

/**
 * One row of the recent-chats list: the other party of a conversation and a summary of the chat
 * history rows stored with that user id (ChatHistoryDbManager.findSession builds it). The fixed
 * rows of the list (customer service 999, greetings 0) are also made directly.
 */
public class ChatSession {
	private long memberId; //会话的另一方
	private String memberName;
	private String memberUrl;
	private String memberNamePinyin;
	private String memberNamePinyinFirstChar;

	/**
	 * The newest message: its text (or voice, picture or gift URL) and its voiceLen, which tells
	 * the kind as in ChatHistory: -1 picture, -2 gift, 0 text, above 0 voice seconds.
	 */
	private String content;
	private int voiceLen;

	/**
	 * Time of the newest message in the server's readable form, yyyyMMddHHmmss as a long; 0 when
	 * unknown.
	 */
	private long lastMessageTime;
	private int unreadMsgCount;

	private int svip;
	private int isTop = 0;//0 是不置顶，1 是置顶

	/**
	 * @return the memberId
	 */
	public long getMemberId() {
		return memberId;
	}

	/**
	 * @param memberId the memberId to set
	 */
	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	/**
	 * @return the memberName
	 */
	public String getMemberName() {
		return memberName;
	}

	/**
	 * @param memberName the memberName to set
	 */
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	/**
	 * @return the memberUrl
	 */
	public String getMemberUrl() {
		return memberUrl;
	}

	/**
	 * @param memberUrl the memberUrl to set
	 */
	public void setMemberUrl(String memberUrl) {
		this.memberUrl = memberUrl;
	}

	/**
	 * @param memberNamePinyin the memberNamePinyin to set
	 */
	public void setMemberNamePinyin(String memberNamePinyin) {
		this.memberNamePinyin = memberNamePinyin;
	}

	/**
	 * @param memberNamePinyinFirstChar the memberNamePinyinFirstChar to set
	 */
	public void setMemberNamePinyinFirstChar(String memberNamePinyinFirstChar) {
		this.memberNamePinyinFirstChar = memberNamePinyinFirstChar;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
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
	 * @return the lastMessageTime
	 */
	public long getLastMessageTime() {
		return lastMessageTime;
	}

	/**
	 * @param lastMessageTime the lastMessageTime to set
	 */
	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	/**
	 * @return the unreadMsgCount
	 */
	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	/**
	 * @param unreadMsgCount the unreadMsgCount to set
	 */
	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public int getSvip() {
		return svip;
	}

	public void setSvip(int svip) {
		this.svip = svip;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

}
