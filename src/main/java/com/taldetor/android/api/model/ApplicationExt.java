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
	
	public void setVersion(int verstion)
	{
		this.version = verstion;
	}

	public int getVersion()
	{
		return version;
	}
	
	@Override
	public int hashCode()
	{	
		// Mixes state and version into the parent hash. A null state contributes 0.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Identity short-circuit; otherwise only the parent's comparison decides.
		if(this == obj) return true;

		return super.equals(obj);
	}
}
