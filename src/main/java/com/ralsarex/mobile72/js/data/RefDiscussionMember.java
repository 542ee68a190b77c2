/*
 * Join table linking discussion groups to members, one row per pair, with ids kept as text.
 * getDiscussionMemberData turns the rows for one group into Contacts.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ralsarex.mobile72.js.datasource.DataHelper;

/**
 * 讨论组与成员的对应：一个讨论组、一个成员一行。
 */
public class RefDiscussionMember {

	@DatabaseField(generatedId = true)
	public long _id;
	@DatabaseField
	public String discussionGroupId;
	@DatabaseField
	public String memberId;
	@DatabaseField
	public int usertype;

	/**
	 * 讨论组成员：从联系人表取；成员是自己时用帐号资料。找不到的成员略过。
	 */
	public static List<Contact> getDiscussionMemberData(DataHelper mHelper, String discussionGroupId,
			AccountData account) {
		List<Contact> list = new ArrayList<Contact>();
		try {
			List<RefDiscussionMember> refs = mHelper.getRefDiscussionMemberDao().queryBuilder().where()
					.eq("discussionGroupId", discussionGroupId).query();
			for (RefDiscussionMember ref : refs) {
				// A non-numeric memberId throws here, and the catch is outside the loop, so one
				// bad row ends the scan and only the members collected so far are returned.
				long memberId = Long.parseLong(ref.memberId);
				// For the current user, a Contact is built from account data with the row's
				// usertype instead of being looked up.
				if (account != null && memberId == account.getUserId()) {
					Contact self = new Contact();
					self.setId(memberId);
					self.setName(account.getUserName());
					self.setAvatar(account.getAvatar());
					self.setUsertype(ref.usertype);
					list.add(self);
					continue;
				}
				// The lookup does not filter on discussMemberId, so any stored copy of the person
				// with this id and usertype counts.
				Contact contact = Contact.getContactData(mHelper, memberId, ref.usertype);
				if (contact != null) {
					list.add(contact);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return list;
	}
}
