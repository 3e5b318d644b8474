/*
 * Talks to the gallery server about gifts. loadGifts and loadGallery fetch JSON and turn each
 * array element into a Gift through GiftFactory. The three addGift overloads send a gift by id,
 * copy one by URL, or upload an image stream. Each call blocks on NetUtils and folds failures into
 * its return value: JSON and encoding errors are printed and yield an empty or partial result, or
 * false.
 */
package com.taldetor.android.api.service;

import android.util.Log;

import com.taldetor.android.api.Stat;
import com.taldetor.android.api.factory.GiftFactory;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business logic to Manage Gifts
 */
public class GiftService
{
	private static final String PREF_PREFIX = "sinGiftPref_";
	private static final String TAG = "GiftService - ";

	/**
	 * Returns a map with the keys uploadedGifts and receivedGifts. Both lists are put only after
	 * both arrays parse, so any JSONException leaves the map empty rather than holding just one
	 * list.
	 */
	public HashMap<String, ArrayList<Gift>> loadGifts(int profileId)
	{
		String url = Stat.galleryUrl + "?query=loadgifts";

		String data = "&profileId=" + profileId;

		// Get the gift from server as JSONObject
		JSONObject gifts = NetUtils.getToJson(url + data);

		ArrayList<Gift> uploadedGifts = new ArrayList<Gift>();
		ArrayList<Gift> receivedGifts = new ArrayList<Gift>();
		HashMap<String, ArrayList<Gift>> gifts_in_lists = new HashMap<String, ArrayList<Gift>>();

		try
		{
			JSONObject giftsJsonObject = gifts.getJSONObject("gifts");
			JSONArray uploadedJsonArray = giftsJsonObject.getJSONArray("uploaded");

			System.out.println("uploadedGiftsArray:::" + uploadedJsonArray.toString());

			for (int i = 0; i < uploadedJsonArray.length(); i++)
			{
				final JSONObject uploadedJsonObject = (JSONObject) uploadedJsonArray.get(i);
				Gift uploadedGift = GiftFactory.createGift(uploadedJsonObject);
				uploadedGifts.add(uploadedGift);
			}

			JSONArray receivedJsonArray = giftsJsonObject.getJSONArray("received");

			for (int i = 0; i < receivedJsonArray.length(); i++)
			{
				final JSONObject receivedJsonObject = (JSONObject) receivedJsonArray.get(i);
				Gift receivedGift = GiftFactory.createGift(receivedJsonObject);
				receivedGifts.add(receivedGift);
			}

			gifts_in_lists.put("uploadedGifts", uploadedGifts);
			gifts_in_lists.put("receivedGifts", receivedGifts);
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return gifts_in_lists;
	}

	public ArrayList<Gift> loadGallery()
	{
		String url = Stat.galleryUrl + "?query=loadgallery";

		// Get the gallery from server as JSONObject
		JSONObject gallery = NetUtils.getToJson(url);

		ArrayList<Gift> loadedGallery = new ArrayList<Gift>();

		// A JSONException stops the loop, but the gifts already added stay. The caller can
		// therefore get a partial list with no sign of failure.
		try
		{
			JSONArray galleryJsonArray = gallery.getJSONArray("gallery");

			for (int i = 0; i < galleryJsonArray.length(); i++)
			{
				final JSONObject giftJsonObject = (JSONObject) galleryJsonArray.get(i);
				Gift gift = GiftFactory.createGift(giftJsonObject);

				loadedGallery.add(gift);
			}

		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return loadedGallery;
	}

	/**
	 * Sends a gift by id with a GET request. Category and description are URL-encoded as UTF-8,
	 * and the result is true only when the response status equals ok exactly.
	 */
	public boolean addGift(Profile fromProfile, Profile toProfile, String giftCategory, String giftDescription, int giftId)
	{
		boolean success = false;
		final String url = Stat.galleryUrl + "?query=sendgift";

		try
		{
			final String data = "&fromProfileId=" + fromProfile.getId() + "&toProfileId=" + toProfile.getId() + "&giftCategory=" + URLEncoder.encode(giftCategory, "UTF-8") + "&giftDesctiption=" + URLEncoder.encode(giftDescription, "UTF-8")
					+ "&giftId=" + giftId;
			JSONObject sendGiftJson = NetUtils.getToJson(url + data);

			// getString throws JSONException when status is absent, which lands in the catch and
			// keeps success false.
			if (sendGiftJson.getString("status").equals("ok"))
				success = true;
			else
				success = false;

			Log.i(TAG, "addGift() i.e. sendGift() is " + success);
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Follows the same flow as the id overload, but uses the copygift query and sends the gift
	 * URL, also UTF-8 encoded, in place of the id.
	 */
	public boolean addGift(Profile fromProfile, Profile toProfile, String giftCategory, String giftDescription, String giftUrl){
		boolean success = false;
		final String url = Stat.galleryUrl + "?query=copygift";

		try
		{
			final String data = "&fromProfileId=" + fromProfile.getId() + "&toProfileId=" + toProfile.getId() + "&giftCategory=" + URLEncoder.encode(giftCategory, "UTF-8") + "&giftDesctiption=" + URLEncoder.encode(giftDescription, "UTF-8")
					+ "&giftUrl=" + URLEncoder.encode(giftUrl, "UTF-8");
			JSONObject sendGiftJson = NetUtils.getToJson(url + data);

			if (sendGiftJson.getString("status").equals("ok"))
				success = true;
			else
				success = false;

			Log.i(TAG, "addGift() i.e. upload gift to gallery( copy to server ) is " + success);
		}
		catch (JSONException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Uploads the image stream as a .png through NetUtils.doUpload and parses the response text as
	 * a JSON object. An IOException, or a response that is not JSON with a status of ok, leaves
	 * the result false.
	 */
	public boolean addGift(Profile fromProfile, Profile toProfile, String giftCategory, String giftDescription, InputStream image){
		boolean success = false;
		final String url = Stat.galleryUrl;
		
		String response;
		try
		{
			final String data = "=1&fromProfileId=" + fromProfile.getId() + "&toProfileId=" + toProfile.getId() + "&giftCategory=" + URLEncoder.encode(giftCategory, "UTF-8") + "&giftDesctiption=" + URLEncoder.encode(giftDescription, "UTF-8");
			response = NetUtils.doUpload(image,url,data,".png");
			Log.i(TAG,"response:::::::::" + response);
			
			JSONObject sendGiftJson = new JSONObject(response);
			if (sendGiftJson.getString("status").equals("ok"))
				success = true;
			else
				success = false;

			Log.i(TAG, "addGift() i.e. upload gift from phone to gallery(server)");
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
			
		return success;
	}
}
