/*
 * Plain holder for one tree node. TreeView keeps the same instances in both its full list and its
 * visible list, so a change made through one list is seen in the other. parentId refers to another
 * node's id, and TreeView.toggle also requires a child's level to be its parent's plus one.
 */
package com.ralsarex.mobile72.js.tree;

/**
 * 树的一个节点。Nodes are kept in one flat list and linked through parentId; level 1 is the top.
 * fold true means the node is expanded (its children are shown).
 */
public class TreeElement {

	private String id;
	private String title;
	private String parentId;
	/**
	 * 1 marks a top-level node; TreeView shows only level 1 at first and indents nothing itself.
	 */
	private int level;
	/**
	 * TreeView.toggle sets it on expand and clears it on collapse, and clears it on every node
	 * that a collapse hides.
	 */
	private boolean fold;
	/**
	 * Whoever builds the list must set this. TreeView chooses between expanding and a leaf click
	 * from this flag alone, not from whether children exist.
	 */
	private boolean hasChild;
	/** read directly by the adapters in this package */
	boolean hasParent;
	private boolean check;
	private int sex;
	private boolean showIcon;
	private boolean showVip;
	/** 节点图标的地址 */
	private String icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public boolean getCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isShowIcon() {
		return showIcon;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	public boolean isShowVip() {
		return showVip;
	}

	public void setShowVip(boolean showVip) {
		this.showVip = showVip;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
