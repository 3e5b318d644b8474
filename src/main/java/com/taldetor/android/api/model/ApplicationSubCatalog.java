package com.taldetor.android.api.model;

import java.util.List;

/**
 * One category of the application catalog: its name and its applications.
 */
public class ApplicationSubCatalog
{
	private String name = null;
	private List<Application> applications = null;

	public ApplicationSubCatalog()
	{

	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Application> getApplications()
	{
		return applications;
	}

	public void setApplications(List<Application> applications)
	{
		this.applications = applications;
	}

}
