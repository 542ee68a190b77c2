/*
 * Maps discussion groups between server JSON, the local ORM tables and the contact model.
 * parseFromJson fills the stored columns and the member list. saveDiscussion writes the group row,
 * the member contacts and one RefDiscussionMember link per member through DataHelper's DAOs.
 * Database errors are printed and swallowed, so callers see null or a partial write rather than an
 * exception.
 */
package com.ralsarex.mobile72.js.data;

import android.database.SQLException;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionData  implements Serializable{
	private static final long serialVersionUID = 100125L;
	@DatabaseField
	public String discussionGroupName;//讨论组名称
	@DatabaseField
	public String discussionGroupAvatar;//讨论组头像
	/**
	 * Primary key, so createOrUpdate in saveDiscussion replaces any existing row with the same
	 * group id.
	 */
	@DatabaseField(id = true)
	public String discussionGroupId;//讨论组
	@DatabaseField
	public String taskid;
	@DatabaseField
	public String discussionGroupType;//讨论组类型
	@DatabaseField
	public String discussionGroupIMName;//讨论组承载容IM器群名称
	@DatabaseField
	public String UnDisturb;//讨论组消息通知
	@DatabaseField
	public String discussionGroupMemberNum;//讨论组成员数
    @DatabaseField
    public long creatPersonId;//讨论组创建者ID

	/**
	 * Not a stored column; it is filled during parsing and read by saveDiscussion.
	 */
	public List<Contact> discussionGroupMemberList = new ArrayList<Contact>();//讨论组成员

	public static DiscussionData parseFromJson(JSONObject jsonObj) {
		DiscussionData data = new DiscussionData();
		data.discussionGroupName = jsonObj.optString("discussionGroupName");
		data.discussionGroupAvatar = jsonObj.optString("discussionGroupAvatar");
		data.discussionGroupId = jsonObj.optString("discussionGroupId");
		data.taskid = jsonObj.optString("taskid");
		data.discussionGroupType = jsonObj.optString("discussionGroupType");
		data.discussionGroupIMName = jsonObj.optString("discussionGroupIMName");
		data.UnDisturb = jsonObj.optString("UnDisturb");
		data.discussionGroupMemberNum = jsonObj.optString("discussionGroupMemberNum");
        data.creatPersonId = jsonObj.optLong("creatPersonId");

		// An empty or missing group id leaves the member list null. Otherwise the id must parse as
		// a long, so "1024" gives 1024 and is passed along with the members. A non-numeric id
		// throws NumberFormatException out of this method.
		if (StringUtils.isEmptyOrNull(jsonObj.optString("discussionGroupId"))) {
			data.discussionGroupMemberList = null;
		}else{
			data.discussionGroupMemberList = Contact.parseFromJsonByDiscussionMember(
					jsonObj.optJSONArray("discussionGroupMemberList"),
					Long.parseLong(jsonObj.optString("discussionGroupId")));
		}
		return data;
	}

	public static List<DiscussionData> parseFromJsonList(JSONArray jsonArray) {
		List<DiscussionData> list = new ArrayList<DiscussionData>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				DiscussionData clazz = parseFromJson(jsonArray
						.optJSONObject(i));
				if (clazz != null) {
					list.add(clazz);
				}
			}
		}
		return list;
	}
	
	
	public static DiscussionData getDiscussionData(DataHelper mHelper,
			String discussionGroupId) {
		List<DiscussionData> list = null;
		DiscussionData discussionGroup = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("discussionGroupId", discussionGroupId);
			// Looks up rows by the discussionGroupId column and returns the first match, or null
			// when nothing matches or the query fails.
			list = mHelper.getDiscussionDao().queryForFieldValues(map);
			if (list.size() > 0) {
				discussionGroup = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return discussionGroup;
	}

	
	public static Contact getContactfromDiscussion(DiscussionData discuss) {
		Contact contact = new Contact();
		// An empty group id becomes contact id 0. The IM name is used over the display name
		// whenever it is set.
		if (StringUtils.isEmptyOrNull(discuss.discussionGroupId)) {
			contact.setId(0L);
		}else{
			contact.setId(Long.parseLong(discuss.discussionGroupId));
		}
		contact.setAvatar(discuss.discussionGroupAvatar);
		if (StringUtils.isEmptyOrNull(discuss.discussionGroupIMName)) {
			contact.setName(discuss.discussionGroupName);
		}else{
			contact.setName(discuss.discussionGroupIMName);
		}
		contact.setCategoryLabel("discussion");
		contact.setSortKey("discussion");
		return contact;
	}

	
	/**
	 * 获取taskid有效的讨论组列表
	 * 
	 * @param mHelper
	 * @param account
	 * @return
	 */
	public static List<DiscussionData> getAccountDiscussionList(
			DataHelper mHelper, AccountData account) {
		List<DiscussionData> list = null;
		QueryBuilder<DiscussionData, Integer> qb;
		try {
			qb = mHelper.getDiscussionDao().queryBuilder();
			// Excludes rows whose taskid is 0 or the literal text "null". The result is null if
			// the query throws.
			qb.where().ne("taskid", 0).and().ne("taskid", "null");
			list = qb.query();
		} catch (java.sql.SQLException e1) {
			e1.printStackTrace();
		}

		return list;
	}
	
	/**
	 * 单个保存讨论组
	 *
	 * @param mHelper
	 * @param curDatas
	 */
	public static void saveDiscussion(DataHelper mHelper,DiscussionData curDatas) {

		try {
			mHelper.getDiscussionDao().createOrUpdate(curDatas);

			List<Contact> memberlist = curDatas.discussionGroupMemberList;
			if (null != memberlist && memberlist.size() > 0) {
				for (int i = 0; i < memberlist.size(); i++) {
					Contact member = memberlist.get(i);
					// A member already stored as a contact is replaced by that stored record,
					// given discussMemberId 1 and updated. A member found by neither lookup is
					// created from the parsed data with the same flag. A member found only by
					// getDiscussionContactData is left as it is.
					Contact contact = Contact.getContactData(mHelper,member.getId(), member.getUsertype());
                    Contact oldMember = Contact.getDiscussionContactData(mHelper,member.getId(), member.getUsertype());
					if(null != contact){
						member =  contact;
						member.setDiscussMemberId(1);
                        Contact.updatediscussionGroupId(mHelper,member);
					}else if(null == oldMember) {
                        member.setDiscussMemberId(1);
                        mHelper.getContactData().create(member);
                    }
					// The link row always takes id and usertype from the parsed list entry, not
					// from the replacement record, and is written whichever branch ran above.
					RefDiscussionMember ref_dis_con = new RefDiscussionMember();
					ref_dis_con.discussionGroupId = curDatas.discussionGroupId;
					ref_dis_con.memberId = String.valueOf(memberlist.get(i).getId());
					ref_dis_con.usertype = memberlist.get(i).getUsertype();
					mHelper.getRefDiscussionMemberDao().createOrUpdate(ref_dis_con);
				}
			}


		} catch (java.sql.SQLException e1) {
			e1.printStackTrace();
		}
	}

}
