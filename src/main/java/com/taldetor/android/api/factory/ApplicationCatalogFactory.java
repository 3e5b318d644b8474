/*
 * Turns the catalog JSON array into an ApplicationCatalog with one ApplicationSubCatalog per
 * entry, in input order, each holding its applications as parsed by ApplicationFactory. An empty
 * array gives a catalog with an empty category list.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.ApplicationSubCatalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationCatalogFactory
{
	/**
	 * Each entry is one category: {"name": ..., "applications": [application, ...]}.
	 */
	public static ApplicationCatalog createApplicationCatalog(JSONArray json) throws JSONException
	{
		List<ApplicationSubCatalog> categories = new ArrayList<ApplicationSubCatalog>();
		for (int i = 0; i < json.length(); i++)
		{
			JSONObject categoryJson = json.getJSONObject(i);
			// A category without "applications" throws, which fails the whole catalog rather than
			// skipping that category.
			JSONArray appsJson = categoryJson.getJSONArray("applications");
			List<Application> apps = new ArrayList<Application>();
			for (int j = 0; j < appsJson.length(); j++)
			{
				apps.add(ApplicationFactory.createApplication(appsJson.getJSONObject(j)));
			}
			ApplicationSubCatalog category = new ApplicationSubCatalog();
			// optString gives "" for a missing name, so category names are never null.
			category.setName(categoryJson.optString("name"));
			category.setApplications(apps);
			categories.add(category);
		}
		ApplicationCatalog catalog = new ApplicationCatalog();
		catalog.setAppCategories(categories);
		return catalog;
	}
}
