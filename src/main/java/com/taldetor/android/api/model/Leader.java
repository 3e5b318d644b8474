/*
 * Pairs an achievement with a player id and a fan flag. The fields are package-private, so
 * same-package code can set them without the setters.
 */
package com.taldetor.android.api.model;

public class Leader
{
	Achievement achievement;
	boolean fan;
	int playerId;

	public Leader()
	{
		
	}
	
	public Achievement getAchievement()
	{
		return achievement;
	}

	public void setAchievement(Achievement achievement)
	{
		this.achievement = achievement;
	}

	public boolean isFan()
	{
		return fan;
	}

	public void setFan(boolean fan)
	{
		this.fan = fan;
	}

	public int getPlayerId()
	{
		return playerId;
	}

	public void setPlayerId(int playerId)
	{
		this.playerId = playerId;
	}

}
