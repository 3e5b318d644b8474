/*
 * Checks the controller's JSON cache: a missing key reads as an empty object or array, and a value
 * stored under one mode or profile is not seen under another.
 */
package com.taldetor.android.api.controller;

import static org.junit.Assert.assertEquals;

import com.taldetor.android.api.Taldetor;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.TaldetorTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

	@Test
	public void aKeyNotCachedGivesEmptyJsonAndEachModeAndProfileHasItsOwnCache() throws Exception {
		TaldetorTest.start(null);
		ApplicationController c = new ApplicationController();
		// APPLICATION scope accepts null for both mode and sub-app.
		assertEquals("{}", c.getJsonObjForKey("none", TaldetorScopes.APPLICATION, null, null).toString());
		assertEquals("[]", c.getJsonArrayForKey("none", TaldetorScopes.APPLICATION, null, null).toString());

		c.putJsonObjForKey("k", new JSONObject("{\"a\":1}"), TaldetorScopes.PROFILE, "easy", "s1");
		c.putJsonArrayForKey("l", new JSONArray("[1,2]"), TaldetorScopes.PROFILE, "easy", "s1");
		assertEquals(1, c.getJsonObjForKey("k", TaldetorScopes.PROFILE, "easy", "s1").getInt("a"));
		assertEquals(2, c.getJsonArrayForKey("l", TaldetorScopes.PROFILE, "easy", "s1").length());
		// Same key and sub-app but mode hard finds nothing.
		assertEquals(0, c.getJsonObjForKey("k", TaldetorScopes.PROFILE, "hard", "s1").length());
		// Changing the current player's profile id hides the value stored for the earlier profile.
		Taldetor.getInstance().getPlayer().getProfile().setId(-1);
		assertEquals(0, c.getJsonObjForKey("k", TaldetorScopes.PROFILE, "easy", "s1").length());
	}
}
