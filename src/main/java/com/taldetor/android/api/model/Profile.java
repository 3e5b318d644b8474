/*
 * Holds a user profile: id, display name and picture URL. The id is an Integer, so that a missing
 * id (null) is distinct from id 0.
 */
package com.taldetor.android.api.model;

public class Profile
{
	private Integer id = null;
	private String name = null;
	private String picUrl = null;

	public Profile()
	{

	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPicUrl()
	{
		return picUrl;
	}

	public void setPicUrl(String picUrl)
	{
		this.picUrl = picUrl;
	}

}
