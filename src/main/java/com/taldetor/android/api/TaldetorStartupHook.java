/*
 * Hook that Taldetor.init calls before it loads its configuration.
 */
package com.taldetor.android.api;

import android.content.Context;

public interface TaldetorStartupHook {

	public void onStartup(Context ctx);
	
}
