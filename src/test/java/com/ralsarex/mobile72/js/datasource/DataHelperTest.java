/*
 * Writes an account, a class and a class message through DataHelper's DAOs and reads them back
 * through the app's own lookups. The account goes in first and notifyAccountChanged makes the
 * application pick it up, since the class lookup takes the stored account. releaseHelper after
 * each test lets OpenHelperManager drop the helper that getHelper obtained.
 */
package com.ralsarex.mobile72.js.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.http.JXBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A round trip through DataHelper: an account, one of its classes and a class message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DataHelperTest {

	@After
	public void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void storesAndReadsAccountClassAndMessage() throws Exception {
		BaseApplication app = BaseApplication.getInstance();
		DataHelper helper = DataHelper.getHelper(app);
		// one database serves the whole test run: the classes earlier sign-ins stored go first
		helper.getClassRoomData().deleteBuilder().delete();

		AccountData account = AccountData.parseFromJson(new JSONObject().put("token", "tk-1").put("userId", 42)
				.put("userType", 1).put("userName", "王老师"), "13800000001");
		// Marking the account as default is what lets getDefaultAccount return it after the change
		// notice.
		account.setDefaultUser(1);
		helper.getAccountDao().createOrUpdate(account);
		app.notifyAccountChanged();
		AccountData stored = app.getDefaultAccount();
		assertNotNull(stored);
		assertEquals(42L, stored.getUserId());
		assertEquals("tk-1", stored.getToken());
		assertEquals("王老师", app.getAccountByLoginName("13800000001").getUserName());

		JSONArray classes = new JSONArray().put(new JSONObject().put("id", 7).put("name", "一年级1班")
				.put("userRole", 1).put("taskid", 7007));
		for (ClassRoom room : ClassRoom.parseFromJson(classes, "g1")) {
			helper.getClassRoomData().create(room);
		}
		List<ClassRoom> rooms = ClassRoom.getAccountClassRoomList(helper, stored);
		// One class is expected only because the table was emptied at the start of the test.
		assertEquals(1, rooms.size());
		assertEquals("一年级1班", rooms.get(0).getName());
		assertEquals(7007L, ClassRoom.getClassroomData(helper, 7).getTaskid());

		JSONArray messages = new JSONArray().put(new JSONObject().put("id", 501).put("smsMessageType", "2")
				.put("classroomId", "7").put("messageContent", "明天春游").put("recvTime", "2024-05-06 08:00:00"));
		for (JXBean bean : JXBean.parseFromJson(messages, "1")) {
			helper.getJXBeanDao().create(bean);
		}
		// The query expects messageState 1, the same value passed to JXBean.parseFromJson above.
		List<JXBean> read = helper.getJXBeanDao().queryBuilder().where().eq("classroomId", "7").and()
				.eq("messageState", "1").query();
		assertEquals(1, read.size());
		assertEquals(501L, read.get(0).getId());
		// getShowTime must return recvTime unchanged.
		assertEquals("2024-05-06 08:00:00", read.get(0).getShowTime());
	}
}
