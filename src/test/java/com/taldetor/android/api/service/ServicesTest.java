/*
 * Runs the service classes against the stub server after Taldetor.init: users with their profiles
 * and friends, achievements, the application's player, fans and catalog, leaderboards and gifts.
 * setUp takes the app, the player's profile and the user from the Taldetor instance; register()
 * adds a second user and profileOf() reads its profile id from the answer. Each test instance
 * draws a new mode name from nanoTime, so achievements from earlier tests or runs do not land in
 * the lists checked here, and submit() waits for the server and checks its ok status.
 */
package com.taldetor.android.api.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldetor.android.api.Taldetor;
import com.taldetor.android.api.TaldetorTest;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationExt;
import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.api.model.Friend;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private Context ctx;
	private Taldetor t;
	private Application app;
	private Profile me;
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own mode.
	 */
	private String mode = "m" + System.nanoTime(); // achievements of this test only

	@Before
	public void setUp() throws Exception {
		TaldetorTest.start(null);
		ctx = RuntimeEnvironment.getApplication();
		t = Taldetor.getInstance();
		app = t.getApp();
		me = t.getPlayer().getProfile();
	}

	/** A second user, registered through UserService.register; returns its answer. */
	private JSONObject register(String email) {
		return new UserService().register(ctx, email, "Ann Other");
	}

	private static Profile profileOf(JSONObject registered) throws Exception {
		Profile p = new Profile();
		p.setId(registered.getJSONObject("Player").getJSONObject("userProfile").getInt("profileId"));
		return p;
	}

	private void submit(Profile profile, String achievements) throws Exception {
		final JSONObject[] got = new JSONObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The JSON array overload of submitAchievements, unlike the list overload used in
		// achievementServiceSubmitsListsAndResets.
		new AchievementService().submitAchievements(new JSONArray(achievements), app, mode, null, profile, new RequestObserver() {
			public void onSuccess(JSONObject json) {
				got[0] = json;
				done.countDown();
			}

			public void onError(JSONObject json, Exception e) {
				// An error also releases the latch but leaves got[0] null, so the status check
				// below fails.
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("ok", got[0].optString("status"));
	}

	@Test
	public void userServiceKeepsProfilesAndFriends() throws Exception {
		UserService us = new UserService();
		// nanoTime makes the email new on every run, and the plus checks that it comes back
		// unchanged.
		String email = "ann+" + System.nanoTime() + "@example.com";
		JSONObject reg = register(email);
		assertEquals(email, reg.getJSONObject("User").getString("email"));
		int userId = reg.getJSONObject("User").getInt("userId");
		int first = profileOf(reg).getId();

		// The new user already has one profile, so adding Bob gives two, with Bob second.
		List<Profile> profiles = us.addUserProfile(userId, 0, "Bob", "http://pics.example/b.png");
		assertEquals(2, profiles.size());
		int bob = profiles.get(1).getId();
		// The ampersands in the name and the picture URL check that both come back from the server
		// unchanged.
		profiles = us.updateProfile(bob, userId, "Tom & Jerry", "http://pics.example/p.png?size=96&v=2");
		assertEquals("Tom & Jerry", profiles.get(1).getName());
		assertEquals("http://pics.example/p.png?size=96&v=2", profiles.get(1).getPicUrl());
		assertNull(us.updateUserProfileName(bob, userId + 1000, "Eve")); // not that user's profile

		// addFriend gives true for this new pair, and false later once Bob's profile is deleted.
		assertTrue(us.addFriend(first, bob));
		ArrayList<Friend> friends = us.getFriends(first);
		assertEquals(1, friends.size());
		assertEquals("Tom & Jerry", friends.get(0).getToUserProfileName());
		// the server's times are 24-hour: noon stays noon
		Calendar noon = Calendar.getInstance();
		// Friend parses dateCreated itself, so no server call is needed here.
		noon.setTime(new Friend(new JSONObject().put("dateCreated", "2026-12-16 12:30:00")).getDateCreated());
		assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
		// Only the address of a registered user comes back.
		assertEquals(Arrays.asList(email), us.suggestFriend(Arrays.asList(email, "nobody@example.com")));

		// Deleting Bob leaves only the user's first profile.
		assertEquals(1, us.deleteProfile(bob, userId).size());
		assertFalse(us.addFriend(first, bob));
	}

	@Test
	public void applicationExtIsFoundInAHashSetAfterItsVersionChanges() {
		ApplicationExt installed = new ApplicationExt();
		HashSet<ApplicationExt> apps = new HashSet<ApplicationExt>(Arrays.asList(installed));
		// Changing the version must not change the hash, or the set would look in the wrong
		// bucket.
		installed.setVersion(2);
		assertTrue(apps.contains(installed));
	}

	@Test
	public void achievementServiceSubmitsListsAndResets() throws Exception {
		AchievementService as = new AchievementService();
		Achievement a = new Achievement();
		a.setLevel(5);
		a.setScore(10);
		final CountDownLatch done = new CountDownLatch(1);
		// The list overload; its onError is empty, so a failure shows up as the await timing out.
		as.submitAchievements(Arrays.asList(a), app, mode, null, me, new RequestObserver() {
			public void onSuccess(JSONObject json) {
				done.countDown();
			}

			public void onError(JSONObject json, Exception e) {
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		submit(me, "[{\"level\":2,\"score\":40},{\"level\":3,\"score\":99}]");

		Achievements list = as.getAchivements(app, me, mode, null);
		assertEquals(3, list.getAchievementList().size());
		// Entries come back in submit order: level 5, then level 2 with score 40, then level 3.
		assertEquals(40, list.getAchievementList().get(1).getScore());
		assertEquals(me.getId(), list.getAchievementList().get(2).getUserProfile().getId());
		assertEquals(app.getMaxLevel(), list.getMaxLevel());
		// The highest is level 5, although it was sent first and has the lowest score, 10.
		assertEquals(5, as.getHighestAchievement(app, me, t.getUser(), mode, null).getLevel());

		// A second profile's achievement under the same mode shows the reset reaches no further
		// than me.
		Profile other = profileOf(register("reset" + System.nanoTime() + "@example.com"));
		submit(other, "[{\"level\":1,\"score\":5}]");
		assertTrue(as.resetAchievements(app, mode, null, me));
		assertEquals(0, as.getAchivements(app, me, mode, null).getAchievementList().size());
		assertEquals(1, as.getAchivements(app, other, mode, null).getAchievementList().size()); // only me reset
		// an answer without "level" is no achievement
		assertNull(as.getHighestAchievement(app, me, t.getUser(), mode, null));
	}

	@Test
	public void applicationServiceServesPlayerFansAndCatalog() throws Exception {
		ApplicationService as = new ApplicationService();
		Player player = t.getPlayer();
		assertEquals(me.getId(), as.getPlayer(app, player.getId()).getProfile().getId());
		assertTrue(as.addFan(player));
		assertTrue(as.getPlayer(app, player.getId()).isFan());
		Player unknown = new Player();
		unknown.setId(-1);
		// A player id of -1 is unknown: addFan fails and getPlayer gives null.
		assertFalse(as.addFan(unknown));
		assertNull(as.getPlayer(app, -1));

		ApplicationSubCatalog photo = as.getAppCatalog(app, me, t.getUser()).getAppCategories().get(0);
		assertEquals("photo", photo.getName());
		// The app itself is the first entry of the photo category.
		assertEquals(ctx.getPackageName(), photo.getApplications().get(0).getAppPackage());

		List<Application> played = as.getGamesPlayed(me);
		// The played list has four apps, and the fourth is checked by its user count and package.
		assertEquals(4, played.size());
		assertEquals(11, played.get(3).getTotalUsers());
		assertEquals("com.socialin.android.puzzle4", played.get(3).getAppPackage());

		// The preferences file is named from the prefix, loveframes, the profile id and the mode,
		// which the next line opens directly.
		as.getPreference(ctx, me, app, "easy", null).edit().putInt("stars", 3).commit();
		assertEquals(3, ctx.getSharedPreferences("taldetorAppPrefloveframes_" + me.getId() + "_easy", 0).getInt("stars", 0));
	}

	@Test
	public void leaderboardRanksByScore() throws Exception {
		Profile other = profileOf(register("lead" + System.nanoTime() + "@example.com"));
		// Me: one entry with score 30; the other profile: 80 and 50.
		submit(me, "[{\"level\":9,\"score\":30}]");
		submit(other, "[{\"level\":1,\"score\":80},{\"level\":2,\"score\":50}]");
		LeaderboardService ls = new LeaderboardService();
		User user = t.getUser();

		// lifetime with a limit of 1 lists only the top entry, the other profile's 80, while my
		// own entry comes back apart with position 2.
		Leaderboard lb = ls.getLeaderboad(app, mode, null, user, me, "lifetime", 1, null);
		assertEquals(1, lb.getAchievements().size());
		assertEquals(80, lb.getAchievements().get(0).getAchievement().getScore());
		assertEquals(other.getId(), lb.getAchievements().get(0).getAchievement().getUserProfile().getId());
		assertEquals(2, lb.getPosition());
		assertEquals(30, lb.getAchievement().getAchievement().getScore());
		// My entry carries the player id, not the profile id.
		assertEquals(t.getPlayer().getId().intValue(), lb.getAchievement().getPlayerId());

		lb = ls.getLeaderboad(app, mode, null, user, me, "friends", 10, null);
		assertEquals(1, lb.getAchievements().size()); // no friends: only me
		assertEquals(1, lb.getPosition());
		// a profile without achievements has no entry and no position
		lb = ls.getLeaderboad(app, mode, "other", user, me, "lifetime", 10, null);
		assertNull(lb.getAchievement());
		assertEquals(-1, lb.getPosition());
	}

	@Test
	public void giftServiceUploadsCopiesAndSendsGifts() throws Exception {
		Profile other = profileOf(register("gift" + System.nanoTime() + "@example.com"));
		GiftService gs = new GiftService();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
		// Uploading from a stream adds a gift to the gallery, and the ampersands check that the
		// text comes back unchanged.
		assertTrue(gs.addGift(me, other, "love & more", "You & me", new ByteArrayInputStream(png)));

		ArrayList<Gift> gallery = gs.loadGallery();
		Gift uploaded = gallery.get(gallery.size() - 1);
		assertEquals("love & more/You & me", uploaded.getGiftCategory() + "/" + uploaded.getGiftDescription());
		// The bytes served at the gift URL must equal the uploaded bytes exactly.
		InputStream in = new URL(uploaded.getGiftUrl()).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			served.write(b);
		assertArrayEquals(png, served.toByteArray());

		// Three more ways to add: by URL, which copies the image and keeps the query string as
		// given; by the id of an existing gift; and by the unknown id -1, which fails.
		assertTrue(gs.addGift(other, me, "love & more", "copy & keep", uploaded.getGiftUrl() + "?size=96&v=2"));
		assertTrue(gs.addGift(me, other, "love & more", "You & me again", uploaded.getGiftId()));
		assertFalse(gs.addGift(me, other, "love", "none", -1));
		assertEquals(gallery.size() + 1, gs.loadGallery().size()); // the copy; a gift sent on is not new

		HashMap<String, ArrayList<Gift>> mine = gs.loadGifts(other.getId());
		// loadGifts keys its lists as uploadedGifts and receivedGifts, and the other profile
		// uploaded only the URL copy.
		assertEquals(1, mine.get("uploadedGifts").size());
		Gift copy = mine.get("uploadedGifts").get(0);
		assertEquals("love & more/copy & keep/" + uploaded.getGiftUrl() + "?size=96&v=2", copy.getGiftCategory() + "/" + copy.getGiftDescription() + "/" + copy.getGiftUrl());
		// It received the first upload and then the send by id, in that order, and the gift sent
		// by id keeps the first upload's URL.
		assertEquals(2, mine.get("receivedGifts").size());
		Gift sent = mine.get("receivedGifts").get(1);
		assertEquals("love & more/You & me again/" + uploaded.getGiftUrl(), sent.getGiftCategory() + "/" + sent.getGiftDescription() + "/" + sent.getGiftUrl());
	}
}
