/*
 * Posts feedback and an NPS score through the CMCCFeedBack library against the stub backend and
 * collects what it reports through a main-looper Handler. A call with empty fields must be refused
 * at once, returning false and posting nothing, so exactly two answers are awaited and both must
 * report success.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feedback library's feedback and NPS posts reach their addresses and report the answers. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
	@Test
	public void feedbackAndNpsReachTheirAddresses() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			final List<Message> answers = new ArrayList<Message>();
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Message.obtain copies the message because the looper recycles the original
					// once handleMessage returns.
					answers.add(Message.obtain(msg));
				}
			};
			assertTrue(CMCCFeedBack.asyncSendWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "建议", "界面", "", "希望能按班级筛选通知", handler));
			assertTrue(CMCCFeedBack.asyncSendNPSWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "9", handler));
			assertFalse(CMCCFeedBack.asyncSendWithHandler(driver.app, Consts.APPKEY, "13800000001", "王丽", "家校互动",
					"400000", "建议", "", "", "", handler));
			// At most 300 runs of 10 ms each, ending early once both answers are in; the check
			// below accepts the feedback text from either answer, so their order does not matter.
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
