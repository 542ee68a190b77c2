/*
 * Checks downloads against the backend held by AppDriver. First, a plug-in entry placed in the
 * backend store is offered by the app page, downloaded, installed into VirtualCore and launched
 * with the account's token. Second, the loading picture must already be present after the sign-in
 * in start(). Third, HttpDownloader.downloadPlugin must keep an existing APK when the new one
 * fails, and back it up when the new one succeeds.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.FileUtils;
import com.ralsarex.mobile72.js.utils.HttpDownloader;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.WebEndpoints;
import com.lody.virtual.client.core.VirtualCore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Downloads from the stub server: the plug-in a page opens, the sign-in's loading picture, the backup of a replaced plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class PluginDownloadTest {
	/**
	 * Later compared by length with stubs/server/files/plugin_demo.apk, so the test takes that
	 * file as what this address serves.
	 */
	private static final String APK = "http://service.example/files/plugin_demo.apk";
	private AppDriver driver;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		main = driver.signIn("13800000001");
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void appPageDownloadsInstallsAndOpensPlugin() throws Exception {
		// The "1.0" version reappears as "_v1.0" in the expected APK file name below.
		driver.backend.store().plugins.put(new JSONObject().put("packageName", WebEndpoints.PLUGIN_PACKAGE)
				.put("packageVersion", "1.0").put("packageId", "1").put("downloadUrl", APK));
		NewWebViewActivity.actionStart(main, "应用", Consts.H5_RecommdAppUrlAddress, true, Common.h5_Des3(),
				new JxhdJavaScript(), "");
		H5 page = H5.load(driver.waitFor(NewWebViewActivity.class, 3000));
		page.tap("plugin");
		driver.run(1500);
		assertEquals("您有1个文件需要更新", driver.text(R.id.tvDialogMessage));
		driver.click(R.id.tvDialogOk);
		// Polls up to 50 times at 100 ms until VirtualCore reports the package. The assertions
		// that follow fail if it never does.
		for (int i = 0; i < 50 && !VirtualCore.get().isAppInstalled(WebEndpoints.PLUGIN_PACKAGE); i++) {
			driver.run(100);
		}
		// The expected name is the package, "_v", the packageVersion and ".apk".
		File apk = new File(FileUtils.getPluginApkFile(), WebEndpoints.PLUGIN_PACKAGE + "_v1.0.apk");
		assertTrue(apk.isFile());
		assertTrue(VirtualCore.get().isAppInstalled(WebEndpoints.PLUGIN_PACKAGE));

		// With the plug-in now installed, a second tap launches it rather than downloading.
		// getNextStartedActivity takes that launch intent.
		page.tap("plugin");
		Intent launch = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(WebEndpoints.PLUGIN_PACKAGE, launch.getPackage());
		assertEquals(BaseApplication.getInstance().getDefaultAccount().getToken(), launch.getStringExtra("appToken"));
	}

	@Test
	public void signInDownloadsTheLoadingPicture() throws Exception {
		// The test does nothing itself and relies on the sign-in in start(). listFiles gives null
		// if the folder is missing, and the test then fails with a NullPointerException.
		File dir = BaseApplication.getInstance().getWorkspaceDownload();
		File[] pictures = dir.listFiles((d, name) -> name.startsWith("loading_") && name.endsWith(".jpg"));
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].length() > 0);
	}

	@Test
	public void replacedPluginIsKeptWhenTheNewOneCannotBeHad() throws Exception {
		String dir = FileUtils.getPluginApkFile();
		File old = new File(dir, "demo_v1.apk");
		Files.write(old.toPath(), "old apk".getBytes());
		// A missing file yields -1 and must leave the old APK's bytes untouched.
		assertEquals(-1, HttpDownloader.downloadPlugin("demo", "http://service.example/files/missing.apk", dir, "demo_v1.apk"));
		assertEquals("old apk", new String(Files.readAllBytes(old.toPath())));

		// Success yields 1 and replaces the old file with the served APK. The earlier copy must
		// sit in the backup folder with "_old" before the extension (demo_v1.apk becomes
		// demo_v1_old.apk), and not under its own name.
		assertEquals(1, HttpDownloader.downloadPlugin("demo", APK, dir, "demo_v1.apk"));
		assertEquals(new File("stubs/server/files/plugin_demo.apk").length(), old.length());
		assertTrue(new File(FileUtils.getPluginApkBakFile(), "demo_v1_old.apk").isFile());
		assertFalse(new File(FileUtils.getPluginApkBakFile(), "demo_v1.apk").exists());
	}
}
