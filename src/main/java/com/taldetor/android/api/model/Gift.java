/*
 * Holds one gift's id, URL, description, category, sender and receiver in mutable fields, all null
 * until set. The gift list code in GiftService fills these objects through GiftFactory.
 */
package com.taldetor.android.api.model;

/*
 * Class used for displaying Gift on gallery and gift box.
 */
public class Gift
{
	private Integer id = null;
	private String url = null;
	private String description = null;
	private String category = null;
	private Integer senderId = null;
	private Integer receiverId = null;

	public Gift()
	{
	}

	/**
	 * Unboxes the Integer field, so calling this before setGiftId throws NullPointerException.
	 * getGiftSenderId and getGiftReceiverId unbox the same way.
	 */
	public int getGiftId()
	{
		return this.id;
	}

	public void setGiftId(final int giftId)
	{
		this.id = giftId;
	}

	public String getGiftUrl()
	{
		return this.url;
	}

	public void setGiftUrl(String giftUrl)
	{
		this.url = giftUrl;
	}

	public String getGiftDescription()
	{
		return this.description;
	}

	public void setGiftDescription(final String giftDescription)
	{
		this.description = giftDescription;
	}

	public String getGiftCategory()
	{
		return this.category;
	}

	public void setGiftCategory(final String giftCategory)
	{
		this.category = giftCategory;
	}

	public int getGiftSenderId()
	{
		return this.senderId;
	}

	public void setGiftSenderId(final int giftSenderId)
	{
		this.senderId = giftSenderId;
	}

	public int getGiftReceiverId()
	{
		return this.receiverId;
	}

	public void setGiftReceiverId(final int giftReceiverId)
	{
		this.receiverId = giftReceiverId;
	}

}
