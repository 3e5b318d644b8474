/*
 * Builds a Gift from JSON. Only "giftId" is required (getInt throws without it); text fields
 * default to "" and the sender and receiver profile ids default to 0.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Gift;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftFactory
{
	public static Gift createGift(JSONObject json) throws JSONException
	{
		Gift gift = new Gift();
		gift.setGiftId(json.getInt("giftId"));
		gift.setGiftUrl(json.optString("giftUrl"));
		gift.setGiftDescription(json.optString("giftDescription"));
		gift.setGiftCategory(json.optString("giftCategory"));
		gift.setGiftSenderId(json.optInt("fromProfileId"));
		gift.setGiftReceiverId(json.optInt("toProfileId"));
		return gift;
	}
}
