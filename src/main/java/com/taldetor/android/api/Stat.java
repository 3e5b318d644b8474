/*
 * Static shared settings: server endpoint URLs, the title font asset path, the profile count
 * limit, default avatar URLs, and the string keys for the leaderboard and played-games filters.
 */
package com.taldetor.android.api;

public class Stat {

	public static String serverRootUrl = "http://games.example/android/taldetor/";
	public static String serverUrl = "http://games.example/android/taldetor/service.php";
	public static String galleryUrl = "http://games.example/android/gallery/index.php";
	public static String giftUrl = "http://games.example/android/gallery/galleryUploaded/";
	public static String url = "http://games.example/android/taldetor/uploadedImg/";
	public static final String FONT_TITLE = "fonts/title.ttf";
	public static final int SIN_PROFILES_LIMIT_COUNT = 4;
	/**
	 * These four entries are built from url when the class initialises, so assigning url later
	 * does not change them.
	 */
	public static String[] defaultAvatarUrls = new String[]{url + "sin_default_avatar_boy_1.png", url + "sin_default_avatar_girl_1.png",
		url + "sin_default_avatar_boy_2.png", url + "sin_default_avatar_girl_2.png"};
	
	public static final String SIN_LEDAERBOARD_LIFETIME = "lifetime";
	public static final String SIN_LEDAERBOARD_WEEKLY = "weekly";
	public static final String SIN_LEDAERBOARD_FRINEDS = "friends";

	public static final String SIN_PLAYED_GAMES_ALL = "all";
	public static final String SIN_PLAYED_GAMES_FAVORITE ="favorite";
	

}
