/*
 * Holds a list of leader entries plus one separate entry and its position. The position stays -1
 * until setPosition is called, and both the list and the single entry start null.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class Leaderboard
{

	private List<Leader> achievements = null;
	private Leader achievement = null;
	private int position = -1;

	public Leaderboard()
	{

	}

	public List<Leader> getAchievements()
	{
		return achievements;
	}

	public void setAchievements(List<Leader> achievements)
	{
		this.achievements = achievements;
	}

	public Leader getAchievement()
	{
		return achievement;
	}

	public void setAchievement(Leader achievement)
	{
		this.achievement = achievement;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

}
