/*
 * Keeps two lists. treeElements is the caller's full flat tree, and visibleElements holds the rows
 * shown; the adapter was built on visibleElements, and toggle edits it in place before
 * notifyDataSetChanged. initData must run before the first click, because onItemClick reads both
 * lists. Expanding inserts the direct children right after the tapped row; collapsing removes the
 * block of deeper rows that follows it.
 */
package com.ralsarex.mobile72.js.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsarex.mobile72.js.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表。It first shows the level 1 nodes; tapping a node with children expands or collapses
 * it, tapping a node without children calls the {@link LastLevelItemClickListener}.
 */
public class TreeView extends ListView implements AdapterView.OnItemClickListener {

	/** 点击最后一级(没有子节点)的回调 */
	public interface LastLevelItemClickListener {
		void onLastLevelItemClick(int position, TreeViewAdapter adapter);
	}

	private List<TreeElement> treeElements;
	private List<TreeElement> visibleElements;
	private TreeViewAdapter adapter;
	private LastLevelItemClickListener lastLevelItemClickListener;

	public TreeView(Context context) {
		super(context);
		// The view listens to its own clicks, so a later outside setOnItemClickListener would
		// replace the tree behaviour.
		setOnItemClickListener(this);
	}

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
	}

	/** 设置整棵树的节点 */
	public void initData(Context context, List<TreeElement> treeElements) {
		this.treeElements = treeElements;
		// Level 1 nodes keep whatever fold value they came with; one already marked true is
		// treated as expanded, so its first tap collapses it.
		this.visibleElements = topLevelElements(treeElements);
		adapter = new TreeViewAdapter(context, visibleElements);
		setAdapter(adapter);
	}

	public void setLastLevelItemClickCallBack(LastLevelItemClickListener listener) {
		this.lastLevelItemClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes visibleElements directly, which matches the adapter because the
		// adapter was built on the same list.
		TreeElement element = visibleElements.get(position);
		if (element.isHasChild()) {
			toggle(treeElements, visibleElements, position);
			adapter.notifyDataSetChanged();
			// The row count changed, so a fixed height taken from the rows must be measured again.
			refitHeight(this);
		} else if (lastLevelItemClickListener != null) {
			lastLevelItemClickListener.onLastLevelItemClick(position, adapter);
		}
	}

	/** The level 1 nodes of the tree, in list order. */
	static List<TreeElement> topLevelElements(List<TreeElement> treeElements) {
		List<TreeElement> visible = new ArrayList<TreeElement>();
		for (TreeElement element : treeElements) {
			if (element.getLevel() == 1) {
				visible.add(element);
			}
		}
		return visible;
	}

	/**
	 * Expands the visible node at position (its children follow it, collapsed) or collapses it
	 * (every deeper node after it goes until the next node of its level or higher).
	 */
	static void toggle(List<TreeElement> treeElements, List<TreeElement> visibleElements, int position) {
		TreeElement element = visibleElements.get(position);
		// A false fold means collapsed, so this branch expands.
		if (!element.isFold()) {
			element.setFold(true);
			int insertAt = position + 1;
			for (TreeElement e : treeElements) {
				// a child is one level deeper: a grade's id may equal its school's
				if (element.getId() != null && element.getId().equals(e.getParentId())
						&& e.getLevel() == element.getLevel() + 1) {
					// Children always appear collapsed, so grandchildren that were open before
					// stay hidden until tapped again.
					e.setFold(false);
					visibleElements.add(insertAt++, e);
				}
			}
		} else {
			element.setFold(false);
			// Rows are removed while they are deeper than the tapped node, which takes earlier
			// expanded grandchildren too. With levels [1,2,3,2,1], tapping row 0 removes rows 1 to
			// 3 and stops at the next level 1.
			while (position + 1 < visibleElements.size()
					&& visibleElements.get(position + 1).getLevel() > element.getLevel()) {
				visibleElements.remove(position + 1).setFold(false);
			}
		}
	}

	/**
	 * A caller that gave the list a fixed height from its rows (to show it whole inside a scroll
	 * view) gets that height measured again after the rows changed.
	 */
	static void refitHeight(ListView listView) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Only a real pixel height is refitted; MATCH_PARENT and WRAP_CONTENT are negative and
		// leave layout to the parent.
		if (params != null && params.height >= 0) {
			Utilities.setListViewHeightBasedOnChildren(listView);
		}
	}
}
