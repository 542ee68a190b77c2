/*
 * Opens settings through the sliding menu's third row after signing in, then checks changing the
 * password and signing in with the new one, switching a chat notification off, and signing out.
 * start depends on MainScreenTest.menu, so the main screen must be on top when the menu row is
 * clicked.
 */
package com.ralsarex.mobile72.js.core;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.AlterPasswordActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.activity.SetOTTPullActitvity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the menu: change password, message notifications, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		driver.signIn("13800000001", "abc123");
		((ListView) MainScreenTest.menu(driver).findViewById(R.id.list)).performItemClick(null, 2, 2);
		driver.waitFor(SetActivity.class, 5000);
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void changesThePasswordAndSignsInWithIt() throws Exception {
		driver.click(R.id.rlAlterPassword);
		driver.waitFor(AlterPasswordActivity.class, 5000);
		driver.type(R.id.etOldPassword, "abc123");
		driver.type(R.id.etPassword, "xyz789");
		driver.type(R.id.etPasswordAgian, "xyz789");
		driver.click(R.id.btnOk);
		driver.waitFor(LoginActivity.class, 5000);
		// The sign-in screen comes back with the phone number kept, so only the new password needs
		// typing.
		assertEquals("13800000001", driver.text(R.id.etUsername));
		driver.type(R.id.etPassword, "xyz789");
		driver.click(R.id.btnLogin);
		driver.waitFor(MainActivity.class, 15000);
	}

	@Test
	public void turnsChatNotificationsOff() throws Exception {
		driver.click(R.id.rlMessageNotify);
		driver.waitFor(SetOTTPullActitvity.class, 5000);
		driver.run(1000);
		driver.click(R.id.recvImg_chat);
		driver.run(1000);
		assertEquals("关闭", driver.toast());
		Store store = driver.backend.store();
		// The tap must reach the backend: the store's receive flag for this user under key 92
		// reads back as 0.
		assertEquals(0, store.receiveFlag(store.userByPhone("13800000001"), 92));
	}

	@Test
	public void signsOut() throws Exception {
		driver.click(R.id.btnLogout);
		driver.click(R.id.tvDialogOk);
		driver.waitFor(LoginActivity.class, 5000);
		// A fresh launch after signing out must still land on sign-in, not the main screen.
		driver.launch();
		driver.waitFor(LoginActivity.class, 5000);
	}
}
