/*
 * Shows checked groups and persons as removable chips in a wrapping container, capped at two
 * visible rows, with an arrow to expand to all rows and a clear-all button. setChildren rebuilds
 * the chips from the Group list and sets isDraw. The container's next global layout then calls
 * reDraw, which reads the new row count from LinearLayoutAutoLineWrap and resizes the container
 * and buttons. Removing one chip or all chips also clears the checked flags on the Group and
 * Person objects, then notifies OnDelListener. The arrow's tag holds the expanded state as a
 * Boolean, set to false in the constructor before any click or reDraw casts it.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.List;

public class SelectContacts extends LinearLayout {

	private View view;
	private Context mContext;

	private LinearLayoutAutoLineWrap llLayout;
	private ImageView ivAdd;
	private ImageView ivArrow;
	private ImageView ivDel;
	private ArrayList<Group> groups;

	/**
	 * Height of the first chip, used for every row when sizing the container: rows * childHeight +
	 * (rows - 1) * bottom margin.
	 */
	private int childHeight = 0;
	/**
	 * childRows is the row count at the last sizing; childOldRows holds the count before that, so
	 * reDraw can tell whether rows were added or removed.
	 */
	private int childRows = 1;
	private int childOldRows = 1;

	public OnAddListener onAddListener;
	public OnDelListener onDelListener;
	/**
	 * Set when chips change; the global layout listener consumes it so reDraw runs once per
	 * change, after the container has laid out and counted its rows.
	 */
	private boolean isDraw = false;

	public SelectContacts(Context context) {
		this(context, null);
		mContext = context;
	}

	public SelectContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(
				R.layout.widget_select_contacts, this, true);
		mContext = context;
		// 标签容器
		llLayout = (LinearLayoutAutoLineWrap) view.findViewById(R.id.llLayout);
		llLayout.setSelectContacts(this);
		// The wrap container computes getRows in onLayout, so reading it here, after layout, gives
		// the current count.
		llLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (isDraw) {
							isDraw = false;
							reDraw();
						}
					}
				});
		// 添加按钮
		ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
		ivAdd.setOnClickListener(onClickListener);
		// 箭头
		ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
		// 删除按钮
		ivDel = (ImageView) view.findViewById(R.id.ivDel);
		ivArrow.setTag(false);
		ivArrow.setOnClickListener(onClickListener);
		ivDel.setOnClickListener(onClickListener);
		// 获取第一行的高度
		view.post(new Runnable() {
			@Override
			public void run() {
				childRows = llLayout.getRows();
				if (childRows > 2) { // 显示展开按钮
					ivArrow.setVisibility(View.VISIBLE);
				}
				if (llLayout.getChildCount() > 0) {
					View child = llLayout.getChildAt(0);
					childHeight = child.getHeight();
					LayoutParams lp = (LayoutParams) llLayout.getLayoutParams();
					int rows = childRows > 2 ? 2 : childRows;
					lp.height = childHeight * rows + (rows - 1)
							* llLayout.getBottomMargin();
					llLayout.setLayoutParams(lp);
				}
			}
		});
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	public void setOnAddListener(OnAddListener onAddListener) {
		this.onAddListener = onAddListener;
	}

	public int getContactCount() {
		// Returns 0 if the tag container is not available.
		return null == llLayout ? 0 : llLayout.getChildCount();
	}

	public void setOnDelListener(OnDelListener onDelListener) {
		this.onDelListener = onDelListener;
	}

	/**
	 * 动态设置组或成员
	 * 
	 * @param groupsMsg
	 */
	public void setChildren(ArrayList<Group> groupsMsg) {
		// Resetting both counts to 1 makes the following reDraw take the grow branch, which
		// collapses the view and shows or hides the arrow for the new count.
		childOldRows = 1;
		childRows = 1;
		isDraw = true;
		groups = groupsMsg;
		llLayout.removeAllViews();
		if (null != groups && groups.size() > 0) {
			for (final Group group : groups) {
				// A fully checked group is shown as one chip under the group name instead of one
				// chip per member, so getContactCount counts it once.
				if (group.isChecked()) {// 整组选中，将组加到界面显示
					// 插入创建的项
					final LinearLayout groupItem = (LinearLayout) LayoutInflater
							.from(mContext).inflate(
									R.layout.widget_select_contacts_item, this,
									false);
					TextView tvName = (TextView) groupItem
							.findViewById(R.id.tvName);
					tvName.setText(group.getName());
					groupItem.findViewById(R.id.ivCancel).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									llLayout.removeView(groupItem);
									isDraw = true;
									// If getPersons returns null, the loop throws and the
									// exception is caught here after the group is already
									// unchecked; the delete callback still runs.
									try {
										group.setChecked(false);
										List<Person> persons = group
												.getPersons();
										for (Person person : persons) {
											person.setChecked(false);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (onDelListener != null) {
										onDelListener.delete();
									}
								}
							});
					llLayout.addView(groupItem);

				} else {
					// In a partly checked group each checked person gets its own chip; a null or
					// empty person list adds nothing.
					List<Person> persons = group.getPersons();
					if (null != persons && persons.size() > 0) {
						for (final Person p : persons) {
							if (p.isChecked()) {
								// 插入创建的项
								final LinearLayout personItem = (LinearLayout) LayoutInflater
										.from(mContext)
										.inflate(
												R.layout.widget_select_contacts_item,
												this, false);
								TextView tvName = (TextView) personItem
										.findViewById(R.id.tvName);
								tvName.setText(p.getName());
								personItem
										.findViewById(R.id.ivCancel)
										.setOnClickListener(
												new OnClickListener() {
													@Override
													public void onClick(View v) {
														llLayout.removeView(personItem);
														isDraw = true;
														p.setChecked(false);
														if (onDelListener != null) {
															onDelListener
																	.delete();
														}
													}
												});
								llLayout.addView(personItem);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Called from the global layout listener; compares the row count from this layout with the
	 * earlier one to choose between the shrink and grow branches.
	 */
	public void reDraw() {
		childOldRows = childRows;
		childRows = llLayout.getRows();
		// A single row is never skipped, so the height is recomputed even when the count stays at
		// 1, for example after the first chip is added.
		if (childRows == childOldRows && childRows != 1) { // 行数未变化
			return;
		}
		// When rows are removed, the current expanded or collapsed state is kept. Expanded shows
		// all rows and collapsed caps at two; for example, expanded going from 5 to 4 rows sizes
		// for 4.
		if (childOldRows > childRows) {// 行数减少
			// 隐藏展开按钮
			if (childRows <= 2) {
				ivArrow.setVisibility(View.GONE);
				ivDel.setVisibility(View.GONE);
			}
			if (llLayout.getChildCount() > 0) {
				View child = llLayout.getChildAt(0);
				// Measuring with unspecified specs gives the chip's natural height even before it
				// has been laid out.
				child.measure(0, 0);
				childHeight = child.getMeasuredHeight();
				// A measured height of 0 leaves the previous container height in place.
				if (childHeight > 0) {
					LayoutParams lp = (LayoutParams) llLayout.getLayoutParams();
					int rows = (Boolean) ivArrow.getTag() || childRows <= 2 ? childRows : 2;
					lp.height = childHeight * rows + (rows - 1)
							* llLayout.getBottomMargin();
					llLayout.setLayoutParams(lp);
				}
			}
		} else {// 行数增加或仍为一行
			if (childRows > 2) { // 显示展开按钮
				ivArrow.setVisibility(View.VISIBLE);
				ivDel.setVisibility(View.GONE);
			} else {
				ivArrow.setVisibility(View.GONE);
				ivDel.setVisibility(View.GONE);
			}
			ivArrow.setImageResource(R.drawable.select_contact_arrow_down);
			ivArrow.setTag(false);
			if (llLayout.getChildCount() > 0) {
				View child = llLayout.getChildAt(0);
				child.measure(0, 0);
				childHeight = child.getMeasuredHeight();
				if (childHeight > 0) {
					LayoutParams lp = (LayoutParams) llLayout.getLayoutParams();
					int rows = childRows > 2 ? 2 : childRows;
					lp.height = childHeight * rows + (rows - 1)
							* llLayout.getBottomMargin();
					llLayout.setLayoutParams(lp);
				}
			}
		}
	}

	/**
	 * Shared handler for the add, arrow and delete buttons, dispatched by view id.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivAdd:
				if (null != onAddListener) {
					onAddListener.add();
				}
				break;
			case R.id.ivArrow:
				// lp is declared in this case but also used in the ivDel case, because all cases
				// share one switch scope.
				LayoutParams lp = (LayoutParams) llLayout.getLayoutParams();
				boolean isExpand = (Boolean) ivArrow.getTag();
				if (isExpand) { // 已展开，点击折叠为两行
					ivArrow.setImageResource(R.drawable.select_contact_arrow_down);
                    ivArrow.setTag(false);
                    ivDel.setVisibility(View.GONE);
					// Collapsing uses the stored childHeight for two rows plus one margin, for
					// example 2*40 + 10 = 90.
					lp.height = 2 * childHeight + 1 * llLayout.getBottomMargin();
                    llLayout.setLayoutParams(lp);
				} else { // 点击展开全部
					ivArrow.setImageResource(R.drawable.select_contact_arrow_up);
                    ivArrow.setTag(true);
                    ivDel.setVisibility(View.VISIBLE);
					// Expanding shows every row counted at the last reDraw; for example, 5 rows of
					// 40 with margin 10 give 240.
					lp.height = childRows
							* childHeight
							+ (childRows - 1)
							* llLayout.getBottomMargin();
					llLayout.setLayoutParams(lp);
				}
				break;
			// ivDel is made visible only by expanding with the arrow.
			case R.id.ivDel:
				// Clears every chip and unchecks every group and person. isDraw is not set, so
				// reDraw does not run, and the height is set to one row here instead.
				try {
					llLayout.removeAllViews();
					ivDel.setVisibility(View.GONE);
					ivArrow.setVisibility(View.GONE);
					lp = (LayoutParams) llLayout.getLayoutParams();
					lp.height = childHeight;
					llLayout.setLayoutParams(lp);
					if (null != groups) {
						for (Group groupMsg : groups) {
							groupMsg.setChecked(false);
							List<Person> persons = groupMsg.getPersons();
							if (null != persons) {
								for (Person person : persons) {
									person.setChecked(false);
								}
							}
						}
					}
					if (null != onDelListener) {
						onDelListener.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * 添加按钮点击回调接口
	 */
	public interface OnAddListener {
		void add();
	}

	/**
	 * Called after one chip or all chips are removed and their checked flags cleared.
	 */
	public interface OnDelListener {
		void delete();
	}
}
