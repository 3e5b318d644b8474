/*
 * Wraps a list of sub-catalogs in one mutable field. It is null until setAppCategories is called,
 * and the getter returns that same list reference.
 */
package com.taldetor.android.api.model;

import java.util.List;

public class ApplicationCatalog
{
	private List<ApplicationSubCatalog> appCategories = null;

	public ApplicationCatalog()
	{

	}

	public List<ApplicationSubCatalog> getAppCategories()
	{
		return appCategories;
	}

	public void setAppCategories(List<ApplicationSubCatalog> appCategories)
	{
		this.appCategories = appCategories;
	}
}
