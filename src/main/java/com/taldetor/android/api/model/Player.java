/*
 * Extends Profile with a player id, a separate Profile, a fan flag, a play count, and lists of
 * related profiles and played applications, all read and written through plain accessors. The
 * lists start null and totalPlays starts at -1 until set.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class Player extends Profile
{
	private Integer id = null;
	/**
	 * A Profile object held separately from the Profile state this class inherits. Setting one
	 * does not change the other.
	 */
	private Profile profile = null;
	private boolean fan = false;
	private int totalPlays = -1;

	private List<Profile> friendsPlayed = null;
	private List<Profile> followersPlayed = null;
	private List<Profile> friendsFans = null;
	private List<Application> gamesPlayed = null;

	public Player()
	{

	}

	/**
	 * Overrides Profile's id accessors with this class's own field. Any call through a
	 * Profile-typed reference to a Player therefore reads and writes this field.
	 */
	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
	public void setId(Integer playerId)
	{
		this.id = playerId;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}

	public boolean isFan()
	{
		return fan;
	}

	public void setFan(boolean fan)
	{
		this.fan = fan;
	}

	public int getTotalPlays()
	{
		return totalPlays;
	}

	public void setTotalPlays(int totalPlays)
	{
		this.totalPlays = totalPlays;
	}

	public List<Profile> getFriendsPlayed()
	{
		return friendsPlayed;
	}

	public void setFriendsPlayed(List<Profile> friendsPlayed)
	{
		this.friendsPlayed = friendsPlayed;
	}
	
	public List<Profile> getFollowersPlayed()
	{
		return followersPlayed;
	}
	
	public void setFollowersPlayed(List<Profile> followersPlayed)
	{
		this.followersPlayed = followersPlayed;
	}
	
	public List<Profile> getFriendsFans()
	{
		return friendsFans;
	}

	public void setFriendsFans(List<Profile> friendsFans)
	{
		this.friendsFans = friendsFans;
	}

	public List<Application> getGamesPlayed()
	{
		return gamesPlayed;
	}

	public void setGamesPlayed(List<Application> gamesPlayed)
	{
		this.gamesPlayed = gamesPlayed;
	}

}
