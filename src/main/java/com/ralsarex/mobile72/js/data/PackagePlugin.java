/*
 * Describes an installable package for app upgrades. It parses package records from server JSON
 * through the setters, and its two queries read the local table through the DAO from DataHelper.
 * Query errors are printed and swallowed, so callers get null instead of an exception.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用升级用——安装包信息类
 */
public class PackagePlugin implements Serializable{

	private static final long serialVersionUID = -6533483174621048787L;

	/**
	 * 安装包名字
	 */
	@DatabaseField
	public String packageName;

	/**
	 * 安装包版本
	 */
	@DatabaseField
	public String packageVersion;

	/**
	 * 应用id
	 */
	@DatabaseField
	public String packageId;

	/**
	 * 下载地址
	 */
	@DatabaseField
	public String downloadUrl;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * 实体转换
	 *
	 * @param jsonObj
	 * @return
	 */
	public static PackagePlugin parseFromJson(JSONObject jsonObj) {
		// Each key missing from the JSON becomes an empty string via optString, never null.
		PackagePlugin packageInfo = new PackagePlugin();
		packageInfo.setPackageName(jsonObj.optString("packageName"));
		packageInfo.setPackageVersion(jsonObj.optString("packageVersion"));
		packageInfo.setPackageId(jsonObj.optString("packageId"));
		packageInfo.setDownloadUrl(jsonObj.optString("downloadUrl"));
		return packageInfo;
	}

	/**
	 * 列表实体转换
	 *
	 * @param jsonArray
	 * @return
	 */
	public static List<PackagePlugin> parseFromJsonList(JSONArray jsonArray) {
		List<PackagePlugin> list = new ArrayList<PackagePlugin>();
		// A null or empty array gives an empty list; elements keep their input order.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				PackagePlugin item = parseFromJson(jsonArray.optJSONObject(i));
				if (item != null) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * 查询全部安装包集合
	 *
	 * @param mHelper
	 * @param account
	 * @return
	 */
	public static List<PackagePlugin> getPackagePluginList(DataHelper mHelper,
                                                           AccountData account) {
		List<PackagePlugin> list = null;
		try {
			// Returns every stored package row, or null when the query throws.
			list = mHelper.getPackagePluginDao().queryBuilder().query();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 根据packageName查询安装包信息
	 *
	 * @param mHelper
	 * @param packageName
	 * @return
	 */
	public static PackagePlugin getPackagePlugin(DataHelper mHelper,
                                                 String packageName) {
		PackagePlugin pkgPlugin = null;
		List<PackagePlugin> list = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("packageName", packageName);
			// Matches the packageName column exactly and returns the first row found, or null when
			// none matches or either SQLException type is thrown.
			list = mHelper.getPackagePluginDao().queryForFieldValues(map);
			if (list.size() > 0)
				pkgPlugin = list.get(0);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pkgPlugin;
	}

}
