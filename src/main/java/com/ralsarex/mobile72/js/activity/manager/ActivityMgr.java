/*
 * Keeps a single shared stack of activities as a doubly linked chain of nodes, with an array list
 * holding the same nodes for size and emptiness checks. Each push links a node above the top and
 * appends it to the list; each removal unlinks a node and removes it from the list. clear pops
 * from the top down and finishes each activity.
 */
package com.ralsarex.mobile72.js.activity.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 链表实现的栈
 */
public class ActivityMgr implements LinkedStack<Activity> {

	/**
	 * Mirrors the chain, since length and isEmpty read only this list; every link or unlink must
	 * also add or remove here.
	 */
	private List<Node> activites = new ArrayList<Node>();
	private Node top = null;// 类似堆栈中的栈顶
	private static ActivityMgr instance;

	public static ActivityMgr getInstance() {
		if (instance == null) {
			instance = new ActivityMgr();
		}
		return instance;
	}

	private ActivityMgr() {
	}

	public boolean isEmpty() {
		return activites.isEmpty();
	}

	public void clear() {
		// Finishes newest first; the loop stops when pop returns null on an empty stack.
		Activity activity = pop();
		while (activity != null) {
			activity.finish();
			activity = pop();
		}
	}

	public int length() {
		return activites.size();
	}

	public boolean push(Activity data) {
		Node node = new Node();
		node.data = data;
		node.pre = top;
		node.next = null;
		if (top != null) {
			top.next = node;
		}

		activites.add(node);

		top = node;
		return true;
	}

	public Activity pop() {
		Activity temp = null;
		if (top != null) {
			Node old = top;
			top = top.pre;
			if (top != null) {
				top.next = null;
			}
			activites.remove(old);
			temp = old.data;
		}
		return temp;
	}

	/**
	 * A top match is unlinked like pop; otherwise the walk goes down the pre links from the top
	 * and splices out every node whose data equals act, so duplicates all go.
	 */
	public void removeActivity(Activity act) {
		if (act != null && top != null) {
			Node old = top;
			if (act.equals(top.data)) {
				top = top.pre;
				if (top != null) {
					top.next = null;
				}
				activites.remove(old);
			} else {
				while (old != null) {
					if (old.data.equals(act)) {
						if (old.pre != null) {
							old.pre.next = old.next;
						}
						if (old.next != null) {
							old.next.pre = old.pre;
						}
						activites.remove(old);
					}
					old = old.pre;
				}
			}
		}
	}

	void printStack() {
		if (activites == null || activites.size() == 0) {
			return;
		}
		for (Node node : activites) {
		}
	}

	private final class Node {
		private Activity data;
		private ActivityMgr.Node pre;
		private ActivityMgr.Node next;

		private Node() {
		}
	}
}
