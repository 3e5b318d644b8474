/*
 * Holds a user's id and email; the Integer id is null when it is unknown.
 */
package com.taldetor.android.api.model;

public class User
{
	private Integer id = null;
	private String email = null;

	public User()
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

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

}
