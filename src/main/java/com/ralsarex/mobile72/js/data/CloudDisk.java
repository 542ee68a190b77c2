/*
 * Describes one cloud-disk file as an ORMLite row keyed by fileId, with every field stored as a
 * string. Objects are built from server JSON one at a time or a whole array at once.
 * getLocalFullPath maps a file to a local path under BaseApplication.CLOUDDISK, placing it in a
 * folder named after the current default account's user id, so different users' downloads stay
 * apart.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.ralsarex.mobile72.js.app.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDisk {
	@DatabaseField
	private String filePic;
	/**
	 * Primary key, so saving a second object with the same fileId refers to the same row.
	 */
	@DatabaseField(id = true)
	private String fileId;
	@DatabaseField
	private String fileName; // 文件名称
	@DatabaseField
	private String fileCreatTime; // 创建时间
	@DatabaseField
	private String fileType;
	@DatabaseField
	private String fileSize; // 文件大小
	@DatabaseField
	private String isOwner;
	@DatabaseField
	private String fileUrl;
	@DatabaseField
	private String fileFix;

	public String getFileFix() {
		return fileFix;
	}

	public void setFileFix(String fileFix) {
		this.fileFix = fileFix;
	}

	public String getFilePic() {
		return filePic;
	}

	public void setFilePic(String filePic) {
		this.filePic = filePic;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCreatTime() {
		return fileCreatTime;
	}

	public void setFileCreatTime(String fileCreatTime) {
		this.fileCreatTime = fileCreatTime;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(String isOwner) {
		this.isOwner = isOwner;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/**
	 * Any missing key leaves its field as "", never null.
	 */
	public static CloudDisk parseFromJson(JSONObject jsonObj) {

		CloudDisk object = new CloudDisk();
		object.filePic = jsonObj.optString("filePic");
		object.fileId = jsonObj.optString("fileId");
		object.fileName = jsonObj.optString("fileName");
		object.fileCreatTime = jsonObj.optString("fileCreatTime");
		object.fileType = jsonObj.optString("fileType");
		object.fileSize = jsonObj.optString("fileSize");
		object.isOwner = jsonObj.optString("isOwner");
		object.fileUrl = jsonObj.optString("fileUrl");
		object.fileFix = jsonObj.optString("fileFix");

		return object;
	}

	/**
	 * Null or empty input gives an empty list. Otherwise the list follows the array order.
	 */
	public static List<CloudDisk> parseFromJsonList(JSONArray jsonArray) {
		List<CloudDisk> list = new ArrayList<CloudDisk>();
		if (jsonArray == null || jsonArray.length() <= 0)
			return list;
		CloudDisk item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = CloudDisk.parseFromJson(jsonArray.optJSONObject(i));
			if (item != null)
				list.add(item);
		}
		return list;
	}

	/**
	 * Builds CLOUDDISK/<userId>/<last fileUrl segment>. For example, user id 42 and fileUrl
	 * "files/a/report.pdf" give CLOUDDISK + "/42/report.pdf". Any exception, such as a null
	 * fileUrl, is printed and "" is returned.
	 */
	public String getLocalFullPath() {
		try {
			// Uses "0" as the folder when there is no default account.
			String s = BaseApplication.getInstance().getDefaultAccount() == null ? "0"
					: BaseApplication.getInstance().getDefaultAccount().getUserId()
							+ "";
			// String.split drops trailing empty strings, so "a/b/" yields ["a","b"] and the name
			// taken is "b".
			String[] tmp = fileUrl.split("/");
			String fileName = tmp[tmp.length - 1];

			String filePath = BaseApplication.CLOUDDISK + "/" + s;
			return filePath + "/" + fileName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
