package com.taldetor.android.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so library code needs no R class.
 */
public class ResManager {

	public static int getResStringId(Context context, String name) {
		return getResId(context, name, "string");
	}

	public static int getResDrawableId(Context context, String name) {
		return getResId(context, name, "drawable");
	}

	public static int getResArrayId(Context context, String name) {
		return getResId(context, name, "array");
	}

	private static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
