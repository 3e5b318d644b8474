/*
 * Holds an achievement list and a max level in plain mutable fields. The list stays null and the
 * level stays -1 until their setters are called.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class Achievements
{
	private List<Achievement> achievementList;
	
	private int maxLevel = -1;

	public Achievements()
	{
		
	}
	
	public List<Achievement> getAchievementList()
	{
		return achievementList;
	}

	public int getMaxLevel()
	{
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel)
	{
		this.maxLevel = maxLevel;
	}

	public void setAchievementList(List<Achievement> achievementList)
	{
		this.achievementList = achievementList;
	}

}
