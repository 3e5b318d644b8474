package com.taldetor.android;

/**
 * Told when a dialog the flow waits on is left, so the flow can go on.
 */
public interface FlowObserver {

	public void onContinue(Object result);
}
