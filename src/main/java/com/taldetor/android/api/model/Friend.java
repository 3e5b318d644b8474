/*
 * Models a link from one user and profile to another user's profile, with the target's name,
 * picture and a creation date. It is built from a JSON object or through setters, and toJson
 * writes it back to JSON. The constructor and toJson use the same date pattern, so a dateCreated
 * written by toJson can be read back by the JSON constructor.
 */
package com.taldetor.android.api.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend
{
	private String fromUserId = null;
	private String fromUserProfileId = null;
	private String toUserId = null;
	private String toUserProfileId = null;
	private String toUserProfileName = null;
	private String toUserProfilePic = null;
	private Date dateCreated = null;

	public Friend()
	{

	}

	/**
	 * Every string field comes from optString, so a missing key gives an empty string rather than
	 * null. If dateCreated is missing or not in the pattern, parse throws ParseException, the
	 * trace is printed and dateCreated stays null.
	 */
	public Friend(JSONObject obj)
	{
		fromUserId = obj.optString("fromUserId");
		fromUserProfileId = obj.optString("fromUserProfileId");
		toUserId = obj.optString("toUserId");
		toUserProfileId = obj.optString("toUserProfileId");
		toUserProfileName = obj.optString("toUserProfileName");
		toUserProfilePic = obj.optString("toUserProfilePic");
		// Parses in the default time zone and locale with HH as the 0-23 hour. toJson formats with
		// the same pattern, so both directions agree only on the same device settings.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		try
		{
			dateCreated = sdf.parse(obj.optString("dateCreated"));
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	public String getFromUserId()
	{
		return fromUserId;
	}

	public void setFromUserId(String fromUserId)
	{
		this.fromUserId = fromUserId;
	}

	public String getFromUserProfileId()
	{
		return fromUserProfileId;
	}

	public void setFromUserProfileId(String fromUserProfileId)
	{
		this.fromUserProfileId = fromUserProfileId;
	}

	public String getToUserId()
	{
		return toUserId;
	}

	public void setToUserId(String toUserId)
	{
		this.toUserId = toUserId;
	}

	public String getToUserProfileId()
	{
		return toUserProfileId;
	}

	public void setToUserProfileId(String toUserProfileId)
	{
		this.toUserProfileId = toUserProfileId;
	}

	public String getToUserProfileName()
	{
		return toUserProfileName;
	}

	public void setToUserProfileName(String toUserProfileName)
	{
		this.toUserProfileName = toUserProfileName;
	}

	public String getToUserProfilePic()
	{
		return toUserProfilePic;
	}

	public void setToUserProfilePic(String toUserProfilePic)
	{
		this.toUserProfilePic = toUserProfilePic;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	/**
	 * Builds a fresh object on each call. A JSONException is only printed, so the caller still
	 * gets the object with whatever keys were put before the failure.
	 */
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("fromUserId", fromUserId);
			obj.put("fromUserProfileId", fromUserProfileId);
			obj.put("toUserId", toUserId);
			obj.put("toUserProfileId", toUserProfileId);
			obj.put("toUserProfileName", toUserProfileName);
			obj.put("toUserProfilePic", toUserProfilePic);
			// With org.json, putting a null value removes the key, so an unset dateCreated leaves
			// the dateCreated key out of the output instead of writing null.
			obj.put("dateCreated", dateCreated == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateCreated));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

}
