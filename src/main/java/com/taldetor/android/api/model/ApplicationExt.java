package com.taldetor.android.api.model;

import android.graphics.drawable.Drawable;

/**
 * Application with its icon drawable, install state and version
 */
public class ApplicationExt extends Application
{
	private int version = 0;
	private Drawable iconDrawable = null;
	
	/**
	 * New instances start as AVAILABLE, with version 0.
	 */
	private Application.ApplicationStates state = Application.ApplicationStates.AVAILABLE;
	
	public ApplicationExt()
	{
		super();
	}
	
	public void setIconDrawable(Drawable iconDrawable)
	{
		this.iconDrawable = iconDrawable;
	}

	public Drawable getIconDrawable()
	{
		return iconDrawable;
	}
	
	public void setState(Application.ApplicationStates state)
	{
		this.state = state;
	}

	public Application.ApplicationStates getState()
	{
		return state;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getVersion()
	{
		return version;
	}
	
	@Override
	public int hashCode()
	{	
		// The parent's hash alone, as equals decides by the parent's comparison alone.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Identity short-circuit; otherwise only the parent's comparison decides.
		if(this == obj) return true;

		return super.equals(obj);
	}
}
