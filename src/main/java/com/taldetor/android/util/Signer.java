package com.taldetor.android.util;

/**
 * The key the app signs its requests with.
 */
public class Signer {

	private String key;

	public Signer(String key) {
		this.key = key;
	}
}
