/*
 * Lists a parent's children for joining a class: some rows show a name, others are text inputs
 * whose typing is stored straight into the matching AccountChild. The two row kinds use separate
 * layouts and view types, and each input row keeps its current TextWatcher in the EditText's tag
 * so it can be swapped when the row is recycled.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile72.js.data.AccountChild;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * 加入班级：选择孩子。Rows of {@link AccountChild#showType} 1 show a child by name; rows of showType 2
 * are inputs for a child's name, written back into {@link AccountChild#name} as it is typed.
 */
public class ClassSelectChildrenAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list; typed names are written into its objects, so the caller reads the inputs
	 * from it.
	 */
	private List<AccountChild> datas;

	public ClassSelectChildrenAdapter(Context context, List<AccountChild> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public AccountChild getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id, so the position is used.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep recycling inside one layout: a name row never comes back as an input row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// showType 2 maps to the input type 1; every other showType, not only 1, shows a plain
		// name row.
		return getItem(position).showType == 2 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AccountChild item = getItem(position);
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_class_select_children, parent, false);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			tvName.setText(item.name);
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_class_select_children_input, parent, false);
			}
			// Every showType-2 row uses the same layout, so a recycled EditText always holds the
			// previous watcher in its tag, or none on first use.
			EditText etName = (EditText) convertView.findViewById(R.id.etName);
			// The watcher of a recycled row must not write into the child it showed before.
			Object oldWatcher = etName.getTag();
			if (oldWatcher instanceof TextWatcher) {
				etName.removeTextChangedListener((TextWatcher) oldWatcher);
			}
			// The text is set after the old watcher is removed and before the new one is added.
			// Otherwise setText would write this child's name into the previous child, or rewrite
			// the current one.
			etName.setText(item.name);
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					item.name = s.toString();
				}
			};
			etName.addTextChangedListener(watcher);
			// The tag is where the next bind finds this watcher to remove it.
			etName.setTag(watcher);
		}
		return convertView;
	}
}
