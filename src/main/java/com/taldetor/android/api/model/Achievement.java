/*
 * Holds one achievement: a level, a score and the optional profile of its user. AchievementFactory
 * builds and serializes it.
 */
package com.taldetor.android.api.model;

public class Achievement
{
	private int level = 0;
	/**
	 * The value leaderboards rank by.
	 */
	private int score = 0;
	/**
	 * Null when the parsed JSON had no "userProfile".
	 */
	private Profile userProfile = null;

	public Achievement()
	{

	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public Profile getUserProfile()
	{
		return userProfile;
	}

	public void setUserProfile(Profile userProfile)
	{
		this.userProfile = userProfile;
	}

}
