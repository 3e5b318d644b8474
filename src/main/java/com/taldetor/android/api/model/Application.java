/*
 * Holds one catalog application as ApplicationFactory fills it: identifier, type, package, name,
 * icon, and user, fan and level counts. The nested ApplicationStates enum has a single constant,
 * which nothing in this class reads or sets.
 */
package com.taldetor.android.api.model;

public class Application
{
	public enum ApplicationStates
	{
		AVAILABLE
	}

	/**
	 * These start null, but ApplicationFactory sets missing strings to "", so null remains only in
	 * objects built some other way.
	 */
	private String appUID = null;
	private String type = null;
	private String appPackage = null;
	private String name = null;
	private String icon = null;
	private int totalUsers = 0;
	private int totalFans = 0;
	private int maxLevel = 0;

	public Application()
	{

	}

	public String getAppUID()
	{
		return appUID;
	}

	public void setAppUID(String appUID)
	{
		this.appUID = appUID;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getAppPackage()
	{
		return appPackage;
	}

	public void setAppPackage(String appPackage)
	{
		this.appPackage = appPackage;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public int getTotalUsers()
	{
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers)
	{
		this.totalUsers = totalUsers;
	}

	public int getTotalFans()
	{
		return totalFans;
	}

	public void setTotalFans(int totalFans)
	{
		this.totalFans = totalFans;
	}

	public int getMaxLevel()
	{
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel)
	{
		this.maxLevel = maxLevel;
	}

}
