/*
 * A ListView over a tree that keeps the full node list and a visible list, and redraws through
 * TreeReceiverAdapter, which also gets the full list for checking. initData must run before any
 * tap, since onItemClick uses both lists and the adapter.
 */
package com.ralsarex.mobile72.js.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * 可勾选的树形列表(选择收件人)，shown through {@link TreeReceiverAdapter}. It first shows the level 1
 * nodes; tapping a node with children expands or collapses it. Leaf rows and the check boxes are
 * handled by the adapter.
 */
public class TreeViewReceiver extends ListView implements AdapterView.OnItemClickListener {

	private List<TreeElement> treeElements;
	private List<TreeElement> visibleElements;
	private TreeReceiverAdapter adapter;

	public TreeViewReceiver(Context context) {
		super(context);
		setOnItemClickListener(this);
	}

	public TreeViewReceiver(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
	}

	/** 设置整棵树的节点 */
	public void initData(Context context, List<TreeElement> treeElements) {
		this.treeElements = treeElements;
		// The adapter is built on this same list object, so changes that TreeView.toggle makes to
		// it show up after notifyDataSetChanged.
		this.visibleElements = TreeView.topLevelElements(treeElements);
		adapter = new TreeReceiverAdapter(context, visibleElements);
		adapter.initData(treeElements);
		setAdapter(adapter);
	}

	/** 全选或全不选整棵树 */
	public void doAllCheck(boolean flag) {
		// Before initData there is no adapter, and the call does nothing.
		if (adapter != null) {
			adapter.doAllCheck(flag);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on leaves fall through here without any change.
		if (visibleElements.get(position).isHasChild()) {
			TreeView.toggle(treeElements, visibleElements, position);
			adapter.notifyDataSetChanged();
			// Runs last, after the adapter already holds the toggled rows.
			TreeView.refitHeight(this);
		}
	}
}
