/*
 * End-to-end sign-in tests against the stub backend. Each test gets a fresh AppDriver before it
 * runs and stops it afterwards. The tests walk the launcher, sign-in, role choice, SMS code,
 * registration and password-reset screens. They check the signed-in account through the
 * BaseApplication singleton and, for registration, through the stub's store.
 */
package com.ralsarex.mobile72.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.ralsarex.mobile72.js.activity.AdvActivity;
import com.ralsarex.mobile72.js.activity.ForgotPasswordActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.RegisterActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.receiver.SMSBroadcastReceiver;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.BackendServer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private AppDriver driver;
	/**
	 * The singleton is read once per test instance; the assertions read its current account after
	 * each sign-in.
	 */
	private final BaseApplication app = BaseApplication.getInstance();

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
		driver.signIn("13800000001", "abc123");
		assertEquals("13800000001", app.getDefaultAccount().getLoginname());
		assertTrue(app.isTeacher());
	}

	@Test
	public void parentSignsInAndTheAccountComesBackOnTheNextStart() throws Exception {
		MainActivity main = driver.signIn("13800000002", "abc123");
		assertFalse(app.isTeacher());
		assertEquals("李小明", app.mHelper.getAccountChildDao().queryForEq("userid", 1002L).get(0).name);
		// next start: the splash shows the loading picture sign-in downloaded, then the main screen
		main.finish();
		driver.launch();
		AdvActivity adv = driver.waitFor(AdvActivity.class, 5000);
		assertNotNull(((ImageView) adv.findViewById(R.id.ivAdv)).getDrawable());
		driver.waitFor(MainActivity.class, 5000);
		// signed out, the sign-in screen offers the stored account
		SetActivity.logout(driver.top());
		driver.waitFor(LoginActivity.class, 5000);
		driver.launch();
		driver.waitFor(LoginActivity.class, 5000);
		assertEquals("13800000002", driver.text(R.id.etUsername));
	}

	@Test
	public void accountWithTwoIdentitiesChoosesTheRole() throws Exception {
		driver.launch();
		driver.submitSignIn("13800000003", "abc123");
		// An account with two identities is shown a role chooser. clickWhenShown waits up to 10 s
		// for its parent entry, and the chosen role then shows as doubleType 1.
		driver.clickWhenShown(R.id.llParent, 10000);
		driver.waitFor(MainActivity.class, 15000);
		assertFalse(app.isTeacher());
		assertEquals(1, app.getDefaultAccount().doubleType);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		driver.launch();
		driver.submitSignIn("13800000001", "abc999");
		// A fixed 1.5 s run gives the failed request time to return. The re-enabled button shows
		// the screen has left its waiting state.
		driver.run(1500);
		assertEquals("帐号或密码错误", driver.toast());
		assertTrue(driver.top() instanceof LoginActivity);
		assertTrue(driver.view(R.id.btnLogin).isEnabled());
	}

	@Test
	public void signsInWithAnSmsCode() throws Exception {
		driver.launch();
		driver.waitFor(LoginActivity.class, 5000);
		driver.click(R.id.tvTabCode);
		driver.type(R.id.etUsername, "13800000001");
		driver.click(R.id.btnSendCode);
		// The 1.5 s run waits for the send-code request, so the stub holds a code for the number
		// before it is read.
		driver.run(1500);
		// the code arrives by SMS from 10000000000; the receiver hands it to the sign-in screen
		new SMSBroadcastReceiver().onReceive(driver.app, sms("验证码" + BackendServer.lastSmsCode("13800000001")));
		assertEquals(BackendServer.lastSmsCode("13800000001"), driver.text(R.id.etCode));
		driver.click(R.id.btnLogin);
		driver.waitFor(MainActivity.class, 15000);
		assertEquals("13800000001", app.getDefaultAccount().getLoginname());
	}

	/** The SMS_RECEIVED broadcast of a GSM message (UCS-2 text) from 10000000000. */
	private static Intent sms(String text) throws Exception {
		// The text is encoded as big-endian UTF-16. The body follows a fixed header whose last
		// byte is the body's byte length.
		byte[] body = text.getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, 0x0B, (byte) 0x81, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
				0x52, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00, (byte) body.length });
		pdu.write(body);
		Intent intent = new Intent(SMSBroadcastReceiver.SMS_RECEIVED_ACTION);
		// pdus holds an array of one PDU, and format 3gpp marks it as a GSM message, as the
		// platform's own broadcasts do.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	@Test
	public void registersThenResetsThePasswordAndSignsIn() throws Exception {
		driver.launch();
		driver.waitFor(LoginActivity.class, 5000);
		driver.click(R.id.btnRegister);
		driver.waitFor(RegisterActivity.class, 5000);
		driver.click(R.id.tvTabTeacher);
		driver.type(R.id.etUsername, "13900000009");
		driver.click(R.id.btnSendCode);
		driver.run(1500);
		// The code is whatever the stub last generated for the new number, read only after the 1.5
		// s wait.
		driver.type(R.id.etCode, BackendServer.lastSmsCode("13900000009"));
		driver.type(R.id.etRealname, "刘洋");
		driver.type(R.id.etPassword, "abc123");
		driver.type(R.id.etPasswordAgian, "abc123");
		driver.click(R.id.btnRegister);
		driver.waitFor(LoginActivity.class, 5000);
		// Registration is checked on both sides: the name stored by the server, and the sign-in
		// screen coming back with the new number filled in.
		assertEquals("刘洋", driver.backend.store().userByPhone("13900000009").name);
		assertEquals("13900000009", driver.text(R.id.etUsername));

		driver.click(R.id.btnForgetPassword);
		driver.waitFor(ForgotPasswordActivity.class, 5000);
		driver.click(R.id.btnSendCode);
		driver.run(1500);
		driver.type(R.id.etCode, BackendServer.lastSmsCode("13900000009"));
		driver.type(R.id.etPassword, "new456");
		driver.type(R.id.etPasswordAgian, "new456");
		driver.click(R.id.btnOk);
		driver.waitFor(LoginActivity.class, 5000);
		// Only the password is typed here; the user name field still holds the registered number.
		driver.type(R.id.etPassword, "new456");
		driver.click(R.id.btnLogin);
		driver.waitFor(MainActivity.class, 15000);
		assertTrue(app.isTeacher());
	}
}
