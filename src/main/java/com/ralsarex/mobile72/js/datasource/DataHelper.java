/*
 * Opens the app's SQLite file through ORMLite and creates every table in TABLES the first time the
 * database is built. On any version change it drops and recreates them all, so an upgrade discards
 * stored data rather than migrating it. Callers take the shared helper from getHelper and get a
 * typed DAO per entity from the getters, which data classes such as Contact and
 * RefDiscussionMember use for their queries. Every DAO is declared with an Integer id type,
 * whatever the entity's own id field is.
 */
package com.ralsarex.mobile72.js.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.js.data.AccountChild;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.App;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.CloudDisk;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.CoursewareGrade;
import com.ralsarex.mobile72.js.data.CoursewareSemester;
import com.ralsarex.mobile72.js.data.CoursewareSubject;
import com.ralsarex.mobile72.js.data.CoursewareType;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.data.Found;
import com.ralsarex.mobile72.js.data.Grade;
import com.ralsarex.mobile72.js.data.HomeRedPoint;
import com.ralsarex.mobile72.js.data.OTTPullData;
import com.ralsarex.mobile72.js.data.PackagePlugin;
import com.ralsarex.mobile72.js.data.Parent;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.data.RefDiscussionMember;
import com.ralsarex.mobile72.js.data.SchoolData;
import com.ralsarex.mobile72.js.data.SubjectForClass;
import com.ralsarex.mobile72.js.data.SubscriptionMessage;
import com.ralsarex.mobile72.js.data.TeacherRecommend;
import com.ralsarex.mobile72.js.data.http.JXBean;

import java.sql.SQLException;

/**
 * 本地数据库：每张表一个 DAO。
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Changing the file name opens a new, empty database and leaves the old file unused.
	 */
	private static final String DATABASE_NAME = "mobile72.db";
	/**
	 * Raising this runs onUpgrade, which wipes every table; there is no per-version migration
	 * step.
	 */
	private static final int DATABASE_VERSION = 1;

	/** 所有表，onCreate 建表、升级时删表重建都按这个顺序 */
	private static final Class<?>[] TABLES = { AccountData.class, AccountChild.class, AccountAdv.class,
			App.class, Found.class, Contact.class, ClassRoom.class, SchoolData.class, Grade.class,
			JXBean.class, PushMessage.class, DiscussionData.class, RefDiscussionMember.class,
			SubjectForClass.class, Parent.class, PackagePlugin.class, HomeRedPoint.class,
			CoursewareGrade.class, CoursewareSubject.class, CoursewareSemester.class, CoursewareType.class,
			TeacherRecommend.class, SubscriptionMessage.class, CloudDisk.class, OTTPullData.class };

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 整个进程共用一个 helper（OpenHelperManager 计数）。
	 */
	public static DataHelper getHelper(Context context) {
		// The application context is used so the shared helper does not hold on to an Activity;
		// OpenHelperManager counts each getHelper, and the count drops only through its
		// releaseHelper.
		return OpenHelperManager.getHelper(context.getApplicationContext(), DataHelper.class);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// createTable fails if the table already exists; that does not arise here because
			// onCreate runs only on a new database or after onUpgrade has dropped every table.
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			LogUtils.e("DataHelper onCreate: " + e.getMessage());
			// Rethrown unchecked because the overridden method cannot throw SQLException, so
			// opening the database fails instead of going on with missing tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores errors for tables that do not exist yet, so a class added
				// since the old version does not stop the drop.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			LogUtils.e("DataHelper onUpgrade: " + e.getMessage());
			throw new RuntimeException(e);
		}
		// Reached only after every drop has succeeded; an exception above skips the rebuild.
		onCreate(db, connectionSource);
	}

	public Dao<AccountData, Integer> getAccountDao() throws SQLException {
		return getDao(AccountData.class);
	}

	public Dao<AccountChild, Integer> getAccountChildDao() throws SQLException {
		return getDao(AccountChild.class);
	}

	public Dao<AccountAdv, Integer> getAccountAdvDao() throws SQLException {
		return getDao(AccountAdv.class);
	}

	public Dao<App, Integer> getAppDao() throws SQLException {
		return getDao(App.class);
	}

	public Dao<Found, Integer> getFoundDao() throws SQLException {
		return getDao(Found.class);
	}

	public Dao<Contact, Integer> getContactData() throws SQLException {
		return getDao(Contact.class);
	}

	public Dao<ClassRoom, Integer> getClassRoomData() throws SQLException {
		return getDao(ClassRoom.class);
	}

	public Dao<SchoolData, Integer> getSchoolData() throws SQLException {
		return getDao(SchoolData.class);
	}

	public Dao<Grade, Integer> getGradeDao() throws SQLException {
		return getDao(Grade.class);
	}

	public Dao<JXBean, Integer> getJXBeanDao() throws SQLException {
		return getDao(JXBean.class);
	}

	public Dao<PushMessage, Integer> getPushMessageDao() throws SQLException {
		return getDao(PushMessage.class);
	}

	public Dao<DiscussionData, Integer> getDiscussionDao() throws SQLException {
		return getDao(DiscussionData.class);
	}

	public Dao<RefDiscussionMember, Integer> getRefDiscussionMemberDao() throws SQLException {
		return getDao(RefDiscussionMember.class);
	}

	public Dao<SubjectForClass, Integer> getSubjectForClassDao() throws SQLException {
		return getDao(SubjectForClass.class);
	}

	public Dao<Parent, Integer> getParentDao() throws SQLException {
		return getDao(Parent.class);
	}

	public Dao<PackagePlugin, Integer> getPackagePluginDao() throws SQLException {
		return getDao(PackagePlugin.class);
	}

	public Dao<HomeRedPoint, Integer> getHomeRedPointDao() throws SQLException {
		return getDao(HomeRedPoint.class);
	}

	public Dao<CoursewareGrade, Integer> getCoursewareGradeDao() throws SQLException {
		return getDao(CoursewareGrade.class);
	}

	public Dao<CoursewareSubject, Integer> getCoursewareSubjectDao() throws SQLException {
		return getDao(CoursewareSubject.class);
	}

	public Dao<CoursewareSemester, Integer> getCoursewareSemesterDao() throws SQLException {
		return getDao(CoursewareSemester.class);
	}

	public Dao<CoursewareType, Integer> getCoursewareTypeDao() throws SQLException {
		return getDao(CoursewareType.class);
	}

	public Dao<TeacherRecommend, Integer> getTeacherRecommendDao() throws SQLException {
		return getDao(TeacherRecommend.class);
	}

	public Dao<SubscriptionMessage, Integer> getSubscriptionMessageDao() throws SQLException {
		return getDao(SubscriptionMessage.class);
	}

	public Dao<CloudDisk, Integer> getCloudDiskDao() throws SQLException {
		return getDao(CloudDisk.class);
	}

	public Dao<OTTPullData, Integer> getOTTDao() throws SQLException {
		return getDao(OTTPullData.class);
	}
}
