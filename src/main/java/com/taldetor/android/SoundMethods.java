package com.taldetor.android;

/**
 * Click sounds played by the dialogs and screens.
 */
public interface SoundMethods {

	public void soundClickPositive();

	public void soundClickNegative();

	public void soundMenuClick();
}
