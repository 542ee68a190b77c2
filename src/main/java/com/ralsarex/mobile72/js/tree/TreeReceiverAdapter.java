/*
 * Binds a flat list of tree elements to list rows, each showing a title, an optional avatar chosen
 * by sex, a VIP label, an arrow for nodes with children and a checkbox indented by level. Rows are
 * read from the list given to the constructor, while check propagation and doAllCheck walk the
 * list set by initData, so initData must be called before any click or doAllCheck. Clicking a
 * leaf's row or any checkbox flips that element's stored state, pushes it down to descendants and
 * up to ancestors, then redraws every row.
 */
package com.ralsarex.mobile72.js.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

public class TreeReceiverAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<TreeElement> elements;

    /**
     * Set only by initData and searched by id and parent id to find children, parents and
     * siblings; it is separate from the displayed list.
     */
    List<TreeElement> treeElements;
    /**
     * Shared across getView calls and the click listeners, so it holds whichever row was bound
     * last.
     */
    ViewHolder holder;
    public TreeReceiverAdapter(Context context, List<TreeElement> treeElements) {
        this.context = context;
        this.elements = treeElements;
    }

    public void initData(List<TreeElement> treeElements) {
        this.treeElements = treeElements;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //如果是同一条数据，实现不暂用空间
        if (convertView != null && !elements.get(position).isHasChild()) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            holder = new ViewHolder();
            // Inflated without a parent, so the row view's tag is set right after to let later
            // calls reuse the holder.
            convertView = inflater.inflate(R.layout.tree_view_item_receiver_layout, null);

            holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.ivRightArrow = (ImageView) convertView.findViewById(R.id.ivRightArrow);
            holder.checkBox = ((CheckBox) convertView.findViewById(R.id.checkBox));
            holder.tvVip = ((TextView) convertView.findViewById(R.id.tvVip));

            convertView.setTag(holder);

        }


        if(elements.get(position).isShowVip()){
            holder.tvVip.setVisibility(View.VISIBLE);
        }else{
            holder.tvVip.setVisibility(View.GONE);
        }

        if (elements.get(position).isHasChild()) {
            // The arrow's selected state mirrors the fold flag, so its drawable can show folded
            // and unfolded forms.
            if (elements.get(position).isFold()) {
                holder.ivRightArrow.setSelected(true);
            } else if (!elements.get(position).isFold()) {
                holder.ivRightArrow.setSelected(false);
            }
            holder.ivRightArrow.setVisibility(View.VISIBLE);
        } else {
            holder.ivRightArrow.setVisibility(View.INVISIBLE);
        }

        if (elements.get(position).isShowIcon()) {
            //字体缩进
            holder.ivIcon.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) holder.checkBox.getLayoutParams();
            // The left margin grows 25 pixels per level below the first, e.g. level 3 gives (3 -
            // 1) * 25 = 50 pixels, with 25 pixels on the right.
            params.setMargins((elements.get(position).getLevel() - 1) * 25, 0, 25, 0);
            holder.checkBox.setLayoutParams(params);

            // A sex value of 1 picks the boy avatar; any other value picks the girl avatar.
            if (elements.get(position).getSex() == 1) {
                holder.ivIcon.setImageResource(R.drawable.defaultboy);
            } else {
                holder.ivIcon.setImageResource(R.drawable.defaultgirl);
            }
        } else {
            holder.ivIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) holder.checkBox.getLayoutParams();
            params.setMargins((elements.get(position).getLevel() - 1) * 25, 0, 0, 0);
            holder.checkBox.setLayoutParams(params);
        }

        holder.tvName.setText(elements.get(position).getTitle());
        holder.checkBox.setChecked(elements.get(position).getCheck());
        final int index = position;
        // Only leaf rows get a row click listener; since rows with children never reuse a view,
        // they never carry one over from a leaf.
        if (!elements.get(position).isHasChild()) {
            LogUtils.d("layout setOnClickListener:"+elements.get(position).getTitle());
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TreeElement element = elements.get(index);
                    boolean flag = false;
                    // The new state is the inverse of the stored check flag, not of what the
                    // checkbox shows.
                    if(!element.getCheck()){
                        flag=true;
                    }

                    holder.checkBox.setChecked(flag);
                    element.setCheck(flag);

                    // 递归子节点
                    recursionSetCheck(element, flag);

                    notifyDataSetChanged();

                }
            });
        }

        // By the time this runs the checkbox has toggled itself, but the model flag is still
        // flipped from its stored value and the redraw then applies it to every row.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeElement element = elements.get(index);
                boolean flag = false;
                if(!element.getCheck()){
                    flag=true;
                }
                element.setCheck(flag);

                // 递归子节点
                recursionSetCheck(element, flag);

                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Sets every element in the initData list, including ones not currently displayed, then
     * redraws.
     */
    public void doAllCheck(boolean flag) {
        for (TreeElement element : treeElements) {
            element.setCheck(flag);
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        LinearLayout layout;
        ImageView ivIcon;
        TextView tvName;
        ImageView ivRightArrow;
        CheckBox checkBox;
        TextView tvVip;
    }


    /**
     * Every id and parent id must be non-null, since equals is called on them.
     */
    private void recursionSetCheck(TreeElement element, boolean isChecked) {
        // 如果有子节点，对子节点设置相同的勾选状态
        if (element.isHasChild()) {
            // Each element whose parent id matches this id gets the same state, recursively, so a
            // whole subtree follows one click.
            for (TreeElement e : treeElements) {
                if (e.getParentId().equals(element.getId())) {
                    e.setCheck(isChecked);
                    recursionSetCheck(e, isChecked);
                }
            }
        }
        //有父节点，如果父节点未勾选，则不用管。否则如果未选中，则将父节点设置为未选中
        if (element.hasParent && !isChecked) {
            for (TreeElement e : treeElements) {
                if (e.getId().equals(element.getParentId())) {
                    e.setCheck(isChecked);
                    recursionSetCheckParent(e, isChecked);
                }
            }
        }
        //有父节点兄弟结点全部选中时，设置父节点为勾选状态
        if (element.hasParent && isChecked) {
            boolean flag = true;
            //判断兄弟节点是否全部勾选
            for (TreeElement e : treeElements) {
                if (e.getParentId().equals(element.getParentId())) {
                    if (!e.getCheck()) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                for (TreeElement e : treeElements) {
                    if (e.getId().equals(element.getParentId())) {
                        e.setCheck(true);
                    }
                }
            }
        }
    }

    /**
     * Walks upward one parent at a time, giving each ancestor the same state until an element has
     * no parent.
     */
    private void recursionSetCheckParent(TreeElement element, boolean isChecked) {
        // 如果有父节点，对父节点设置相同的勾选状态
        if (element.hasParent) {

            for (TreeElement e : treeElements) {
                if (e.getId().equals(element.getParentId())) {
                    e.setCheck(isChecked);
                    recursionSetCheckParent(e, isChecked);
                }
            }
        }
    }

}
