package com.ralsarex.mobile72.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void teacherSignsInWithPassword() throws Exception {
		driver.launch();
		driver.waitFor(LoginActivity.class, 5000);
		driver.type(R.id.etUsername, "13800000001");
		driver.type(R.id.etPassword, "abc123");
		driver.click(R.id.btnLogin);
		driver.waitFor(MainActivity.class, 15000);
		assertEquals("13800000001", BaseApplication.getInstance().getDefaultAccount().getLoginname());
		assertTrue(BaseApplication.getInstance().isTeacher());
	}
}
