/*
 * Checks the main screen after sign-in: switching tabs, the sliding menu's header, rows and unread
 * marks, and the screens its rows and buttons open. The static helpers menu and tapMenu are also
 * used by SettingsTest, which reaches settings through the same menu. Each test uses a fresh
 * AppDriver, and the application singleton is read to see which identity is active after a switch.
 */
package com.ralsarex.mobile72.js.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.MessageCenterActivity;
import com.ralsarex.mobile72.js.activity.MyContactActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.http.SidebarConfigData;
import com.ralsarex.mobile72.js.fragment.MenuFragment;
import com.ralsarex.mobile72.sz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main screen: its tabs and the sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private AppDriver driver;
	private final BaseApplication app = BaseApplication.getInstance();

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/** The sliding menu's view on the main screen. */
	static View menu(AppDriver driver) {
		// Casts the top activity, so the main screen must be on top when this is called, otherwise
		// a ClassCastException is thrown.
		MainActivity main = (MainActivity) driver.top();
		return main.getSupportFragmentManager().findFragmentById(com.ralsarex.ui.R.id.menu_frame).getView();
	}

	/** Taps a menu view and waits for the screen it opens. */
	static void tapMenu(AppDriver driver, int id, Class<? extends android.app.Activity> opens) throws Exception {
		menu(driver).findViewById(id).performClick();
		// Finishing the opened screen brings back the main screen, which the next wait confirms
		// before any further tap.
		driver.waitFor(opens, 5000).finish();
		driver.waitFor(MainActivity.class, 5000);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tabsAndMenuEntries() throws Exception {
		// Set before sign-in so the menu built afterwards reads it; the three rows checked below
		// follow from this value.
		driver.backend.store().config.put("sidesViewConfig", "1,5");
		driver.signIn("13800000001", "abc123");
		// a friend request arrives
		driver.app.getSharedPreferences("1001", 0).edit().putInt("Friend_req", 1).commit();
		// Sent after the preference write so the unread mark asserted on the first row can come
		// from it.
		driver.app.sendBroadcast(new Intent(MenuFragment.BROADCAST_ACTION_UPDATE_UNREAD));
		driver.click(R.id.tvTabFound);
		driver.click(R.id.tvTabContacts);
		driver.click(R.id.tvTabClass);

		// After showing the menu, the run and the focus call let it lay out before its views are
		// read.
		MainActivity.slideMenu.showMenu(false);
		driver.run(500);
		driver.top().onWindowFocusChanged(true);
		View menu = menu(driver);
		assertEquals("王丽", ((TextView) menu.findViewById(R.id.text_name)).getText().toString());
		ListView list = (ListView) menu.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		assertEquals("帮助中心", ((SidebarConfigData) list.getItemAtPosition(1)).getsName());
		assertEquals(1, ((SidebarConfigData) list.getItemAtPosition(0)).getIsUnread()); // 好友申请 on 我的通讯录
		assertEquals(0, ((SidebarConfigData) list.getItemAtPosition(2)).getIsUnread());
		driver.screenshot("menu");

		// performItemClick with a null view still reaches the list's item click listener, which is
		// all the row needs to open its screen.
		list.performItemClick(null, 0, 0);
		driver.waitFor(MyContactActivity.class, 5000).finish();
		driver.waitFor(MainActivity.class, 5000);
		list.performItemClick(null, 2, 2);
		driver.waitFor(SetActivity.class, 5000).finish();
		driver.waitFor(MainActivity.class, 5000);
		tapMenu(driver, R.id.layout_my_contact, MyContactActivity.class);
		tapMenu(driver, R.id.layout_my_set, SetActivity.class);
		tapMenu(driver, R.id.layout_push_message, MessageCenterActivity.class);
		tapMenu(driver, R.id.user_avater, NewWebViewActivity.class);
	}

	@Test
	public void switchesToTheOtherIdentity() throws Exception {
		driver.launch();
		driver.submitSignIn("13800000003", "abc123");
		// This account holds both identities, so sign-in asks which to use; choosing the teacher
		// one makes isTeacher true.
		driver.clickWhenShown(R.id.llTeacher, 10000);
		MainActivity teacher = driver.waitFor(MainActivity.class, 15000);
		assertTrue(app.isTeacher());
		// With both identities, the parent button switches: the old main screen finishes and a new
		// one opens as parent.
		menu(driver).findViewById(R.id.btn_parent).performClick();
		driver.run(3000);
		assertTrue(teacher.isFinishing());
		driver.waitFor(MainActivity.class, 5000);
		assertFalse(app.isTeacher());
	}

	@Test
	public void appliesForASecondIdentity() throws Exception {
		driver.signIn("13800000001", "abc123");
		// This account has only the teacher identity, so the same button asks to apply for the
		// parent one instead.
		menu(driver).findViewById(R.id.btn_parent).performClick();
		assertEquals("确定要申请家长身份吗？", driver.text(R.id.tvDialogMessage));
		driver.click(R.id.tvDialogOk);
		driver.run(3000);
		assertTrue(driver.backend.store().userByPhone("13800000001").parent);
		driver.waitFor(MainActivity.class, 5000);
		assertFalse(app.isTeacher());
		assertEquals(1, app.getDefaultAccount().doubleType);
	}
}
