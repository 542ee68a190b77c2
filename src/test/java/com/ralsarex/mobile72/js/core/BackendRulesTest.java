package com.ralsarex.mobile72.js.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cmcc.js.rdc.libuserrequest.CMCCFeedBack;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.Des3;
import com.ralsarex.stub.Api;
import com.ralsarex.stub.Envelope;
import com.ralsarex.stub.SignInEndpoints;
import com.ralsarex.stub.Store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the sign-in jobs: the request envelope both ways, the role branches, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
	private final Store store;
	private final Api api;

	public BackendRulesTest() throws Exception {
		store = Store.load(Store.seedFile());
		api = new Api(store);
		SignInEndpoints.register(api);
	}

	/** The body the app sends for the parameters (token: the signed-in token, null for none). */
	private static String body(String token, String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_URL_LOGIN, 1, params, token != null,
				token == null ? "" : token, null, null);
		return new String(request.getBody(), StandardCharsets.UTF_8);
	}

	private JSONObject call(String name, String token, String... keyValues) {
		return api.answer(name, body(token, keyValues));
	}

	private JSONObject login(String account, String password) {
		return call("login", null, "commandtype", "login", "account", account, "password", Envelope.md5(password));
	}

	@Test
	public void theEnvelopeGoesBothWays() throws Exception {
		Envelope envelope = Envelope.open(body("tok123", "commandtype", "loginInfo", "account", "13800000001",
				"userName", "王丽 +/="));
		assertEquals("tok123", envelope.token);
		assertEquals("王丽 +/=", envelope.params.getString("userName"));
		assertFalse(envelope.params.has("commandtype"));
		JSONObject answer = Api.ok("登录成功", new JSONObject().put("userName", "王丽"));
		assertEquals(answer.toString(), new JSONObject(Des3.decode(Envelope.seal(answer))).toString());
		// a body changed on the way fails its signature
		assertEquals("签名错误", api.answer("login", body(null, "account", "1").replace("origin=aa", "origin=ab"))
				.getString("msg"));
	}

	@Test
	public void rolesDecideTheSignIn() throws Exception {
		assertEquals(1, login("13800000001", "abc123").getJSONObject("data").getInt("userType"));
		assertEquals(3, login("13800000002", "abc123").getJSONObject("data").getInt("userType"));
		assertEquals(4, login("13800000003", "abc123").getJSONObject("data").getInt("userType"));
		JSONObject parentOfNone = call("loginInfo", "", "account", "13800000001", "password", Envelope.md5("abc123"),
				"user_type", "3");
		assertEquals("该帐号没有家长身份", parentOfNone.getString("msg"));
		JSONObject both = call("loginInfo", "", "account", "13800000003", "password", Envelope.md5("abc123"),
				"user_type", "3");
		assertEquals(1, both.getJSONObject("data").getInt("doubleType"));
		assertEquals("张小雨", both.getJSONObject("data").getJSONArray("studentData").getJSONObject(0).getString("name"));
		String token = both.getJSONObject("data").getString("token");
		assertEquals("已有教师身份", call("applyDoubleIdentify", token, "identity", "0").getString("msg"));
	}

	@Test
	public void refusalsCarryTheServersMessage() throws Exception {
		assertEquals("帐号不存在", login("13899999999", "abc123").getString("msg"));
		assertEquals(Api.RET_TOKEN, call("getReceiveFlag", "no-such-token").getInt("ret"));
		call("sendSMSCode", null, "account", "13800000001", "smsType", "1");
		assertEquals("验证码错误", call("codelogin", null, "account", "13800000001", "code", Envelope.md5("000000x"))
				.getString("msg"));
		assertEquals("该手机号已注册", call("sendSMSCode", null, "account", "13800000002", "smsType", "2").getString("msg"));
		String token = login("13800000001", "abc123").getJSONObject("data").getString("token");
		assertEquals("原密码错误", call("updatePassword", token, "oldPassword", Envelope.md5("nope1"), "newPassword",
				Envelope.md5("abc456")).getString("msg"));
		assertEquals("调查不存在", call("satisfactionSubmit", token, "satisfactionId", "9", "score", "5").getString("msg"));
	}

	@Test
	public void feedbackAndNpsReachTheirAddresses() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			final List<Message> answers = new ArrayList<Message>();
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					answers.add(Message.obtain(msg));
				}
			};
			assertTrue(CMCCFeedBack.asyncSendWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "建议", "界面", "", "希望能按班级筛选通知", handler));
			assertTrue(CMCCFeedBack.asyncSendNPSWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "9", handler));
			assertFalse(CMCCFeedBack.asyncSendWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "建议", "", "", "", handler));
			for (int i = 0; i < 300 && answers.size() < 2; i++) {
				driver.run(10);
			}
			assertEquals(0, answers.get(0).what);
			assertEquals(0, answers.get(1).what);
			assertTrue(answers.get(0).obj + " " + answers.get(1).obj, answers.get(0).obj.equals("反馈已提交")
					|| answers.get(1).obj.equals("反馈已提交"));
		} finally {
			driver.stop();
		}
	}
}
