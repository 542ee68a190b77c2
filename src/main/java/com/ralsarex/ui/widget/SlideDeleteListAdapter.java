/*
 * Wraps each row built by a subclass in an inflated layout that also holds a hidden delete button,
 * and attaches listeners for that row's position on every bind. getView asks getChildView for the
 * content, tags it with list_child_item so a recycled row can be found and refreshed, and lays it
 * out to the left of the delete button. A touch listener shows the button on a horizontal swipe or
 * passes a tap to onChildClick. The button opens a confirmation dialog whose confirm path calls
 * onItemDelete. The constructor's context is used for inflation, animation, dialogs and toasts.
 */
package com.ralsarex.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralsarex.ui.R;

/**
 * 适用于侧滑显示删除按钮的ListView的Adapter
 */
public abstract class SlideDeleteListAdapter extends BaseAdapter {

    private Context mContext;

    public SlideDeleteListAdapter(Context context)
    {
    	mContext=context;
    }
	
	/**
	 * ListView 列表项的点击回调
	 * 不同于{@link ListView#setOnItemClickListener}
	 * 此方法在子项未显示删除按钮时回调
	 * 用来实现{@link ListView#setOnItemClickListener}的功能
	 * 
	 * @param position 列表子项的位置
	 */
	public abstract void onChildClick(int position);
	
	/**
	 * 列表子项删除的回调
	 * @param position 列表子项的位置
	 */
	public abstract void onItemDelete(int position);
	
	/**
	 * 获取列表第position项的视图
	 * 
	 * @param position 列表子项的位置
	 * @param convertView 被重用的view
	 * @param parent 父容器
	 * @return
	 */
	public abstract View getChildView(int position,View convertView,ViewGroup parent);
    
	/**
	 * Listeners are recreated on each call because a recycled row may now show a different
	 * position, and the old listeners would report the old index.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout deleteLayout;
		//如果convertView为null，加载默认删除布局
		if(convertView==null)
		{
			convertView=((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.slide_delete_list_item, parent, false);
			deleteLayout=(RelativeLayout)convertView;
			View f=getChildView(position, null, deleteLayout);
			f.setId(R.id.list_child_item);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	params.addRule(RelativeLayout.LEFT_OF,R.id.chat_delete);
	    	f.setLayoutParams(params);
			deleteLayout.addView(f);
		}
		else
		{
			//获取布局子项的引用
			deleteLayout=(RelativeLayout)convertView;
			// A recycled wrapper that already holds list_child_item is refreshed in place. One
			// without it gets a new child added.
			View f=convertView.findViewById(R.id.list_child_item);
			
			//如果重用的视图不是第一次获得，f不为null
			if(f==null)
			{
				f=getChildView(position, null, deleteLayout);
				f.setId(R.id.list_child_item);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    	params.addRule(RelativeLayout.LEFT_OF,R.id.chat_delete);
		    	f.setLayoutParams(params);
				deleteLayout.addView(f);
			}
			else
			{
				// The return value is dropped, so the subclass must update the passed view in
				// place on this path.
				getChildView(position, f, deleteLayout);
			}
		}
		
		//添加删除按钮的事件监听器
		Button deleteButton=(Button)convertView.findViewById(R.id.chat_delete);
		// Hiding the button on every bind stops a button shown on one row from reappearing when
		// that row is recycled for another position.
		deleteButton.setVisibility(View.GONE);
		deleteButton.setOnClickListener(new ShowDeleteDialogListener(position));
		
		//添加子项的点击监听器
		convertView.setOnTouchListener(new SlideDeleteTouchListener(deleteButton, position));
		
		return convertView;
	}
	
    /**
     * LisiView列表项单击操作的监听器
     * 单击列表项显示/隐藏删除按钮
     * 
     * @see SlideDeleteListAdapter
     *
     */
    class SlideDeleteTouchListener implements View.OnTouchListener{

    	private Button chatDeleteBtn;
		private float DownX = 0;  
		
	    private float UpX =0;  
	    
	    private int position;
	    
	    
		public SlideDeleteTouchListener(Button b,int position)
		{
			this.chatDeleteBtn=b;
			this.position=position;
		}
		
		/**
		 * Returning true consumes every event, so the ListView's own item click listener does not
		 * fire. onChildClick takes its place.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
               
	            case MotionEvent.ACTION_DOWN:  
	            	//按下
                DownX = event.getX();  
                break;  
                
	            case MotionEvent.ACTION_UP:  
	            	//抬起
                UpX=event.getX();
                
                // Only x distance counts, in pixels. Down at 100 and up at 170 gives 70, a swipe
                // that shows the button. Up at 130 gives 30, which is treated as a tap.
                if(Math.abs(UpX-DownX)>50)
                {
                	//控制删除按钮的显示
                	Animation a=AnimationUtils.loadAnimation(mContext, R.anim.in);
	                chatDeleteBtn.startAnimation(a);  
	                chatDeleteBtn.setVisibility(View.VISIBLE);  
                }
                else
                {
                	//如果没有删除按钮，响应点击事件
                	if(chatDeleteBtn.getVisibility()==View.GONE) 		
                		onChildClick(position);
                	else
                	//否则隐藏删除按钮
                	chatDeleteBtn.setVisibility(View.GONE);
                }
                
                    break;  
            }		
		return true;
		}
    }
    
    /**
     * 删除单个ListView 项的dialog弹出事件的监听器
     *@see SlideDeleteListAdapter
     *
     */
    class ShowDeleteDialogListener implements View.OnClickListener {
    	
    	private int position;
    	
    	public ShowDeleteDialogListener(int position)
    	{
    		this.position=position;
    	}

		@Override
		public void onClick(View v) {
			// Back and outside touches cannot close this dialog, so only its two buttons can.
			CustomDialog dialog=new CustomDialog(mContext);
			dialog.setTitle("提示")
			.setMessage("确定要删除吗?")
			.setCancelable(false)
			.setCanceledOnTouchOutside(false)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The adapter does not remove any data or refresh the list itself. That is
					// left to onItemDelete, which runs before the toast and the dismissal.
					onItemDelete(position);
					Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
    }
}
