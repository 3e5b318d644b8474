/*
 * Hook that Taldetor.shutdown runs with the stored application context.
 */
package com.taldetor.android.api;

import android.content.Context;

public interface TaldetorShutdownHook {

	public void onShutdown(Context ctx);
	
}
