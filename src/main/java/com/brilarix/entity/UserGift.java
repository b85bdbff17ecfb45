package com.brilarix.entity;

/**
 * One gift a user has received, as listed in "userGifts": the gift picture and who sent it.
 */
public class UserGift {
	private String giftUrl;
	/**
	 * The sender's user id ("benefactorId"); 0 until set.
	 */
	private long presenterId;

	/**
	 * @return the giftUrl
	 */
	public String getGiftUrl() {
		return giftUrl;
	}

	/**
	 * @param giftUrl the giftUrl to set
	 */
	public void setGiftUrl(String giftUrl) {
		this.giftUrl = giftUrl;
	}

	/**
	 * @return the presenterId
	 */
	public long getPresenterId() {
		return presenterId;
	}

	/**
	 * @param presenterId the presenterId to set
	 */
	public void setPresenterId(long presenterId) {
		this.presenterId = presenterId;
	}
}
