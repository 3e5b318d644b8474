package com.taldetor.android;

/**
 * SinContext's default SoundMethods: the app has no sounds, so every click is silent.
 */
public class SoundAdapter implements SoundMethods {

	public void soundClickPositive() {
	}

	public void soundClickNegative() {
	}

	public void soundMenuClick() {
	}
}
