/*
 * Exposes the loveframes R resource classes under one short class name, so code in this package
 * can reach their IDs.
 */
package com.taldetor.android;

public class S {
	/**
	 * Never assigned, so these fields stay null, but static members read through them still
	 * resolve by their declared type.
	 */
	public static com.taldetor.android.photo.loveframes.R.attr attr;
	public static com.taldetor.android.photo.loveframes.R.drawable drawable;
	public static com.taldetor.android.photo.loveframes.R.id id;
	public static com.taldetor.android.photo.loveframes.R.layout layout;
	public static com.taldetor.android.photo.loveframes.R.string string;
	public static com.taldetor.android.photo.loveframes.R.array array;
}
