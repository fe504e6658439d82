/*
 * Starts ManageFragment logged out against the ShopServer and checks that it fetches systemSet and
 * tuikuanSet into mySystemPre, shows the login/register name and stores a non-empty systemSet.
 */
package com.evdevel.ahg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.evdevel.ahg.ui.ManageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnTheAccountTabLoggedOutAndKeepsTheSystemSettings() throws Exception {
		AppTestSupport.server();
		ManageFragment main = Robolectric.buildActivity(ManageFragment.class).setup().get();
		SharedPreferences system = main.getSharedPreferences("mySystemPre", 0);
		// Both settings are fetched asynchronously, so the test waits for the two keys.
		AppTestSupport.waitFor(() -> system.contains("systemSet") && system.contains("tuikuanSet"));

		assertEquals("登錄/注冊", ((TextView) main.findViewById(R.id.userManName)).getText().toString());
		assertTrue(new JSONObject(system.getString("systemSet", "")).length() > 0);
	}
}
