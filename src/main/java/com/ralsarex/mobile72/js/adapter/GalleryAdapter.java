/*
 * Builds one full-size image view per gallery slot from a list of bitmaps and reports each
 * rendered slot to a position listener. Callers construct it with the bitmaps, register a listener
 * through getPositionListener, and may swap the list later through updateDatas. Both getItem and
 * getItemId return the slot index itself, so the bitmap list is the only data source.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.ralsarex.mobile72.js.widget.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

  private Context context;
  private ArrayList<MyImageView> imageViews = new ArrayList<MyImageView>();
  private int position = 0;
  private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

  public GalleryAdapter(Context context, ArrayList<Bitmap> bitmaps,
      int initPositionInitPosition) {
    this.context = context;
    this.bitmaps = bitmaps;
    this.position = initPositionInitPosition;
  }

  public void setData(List<Integer> datas) {
    notifyDataSetChanged();
  }

  /**
   * A null list keeps the current bitmaps, but observers are still notified.
   */
  public void updateDatas(ArrayList<Bitmap> datas) {
    if (datas != null) {
      this.bitmaps = datas;
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return bitmaps.size();
  }

  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * No view is recycled: convertView is ignored and each call builds a fresh MyImageView.
   */
  public View getView(int position, View convertView, ViewGroup parent) {

    MyImageView imageView = new MyImageView(context);
    imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
    // An empty or null list skips the bitmap and the listener call, so the bare view is returned.
    if (bitmaps != null && bitmaps.size() > 0) {
      // A null entry leaves the view without an image, while the listener is still told the
      // position.
      if (bitmaps.get(position) != null)
        imageView.setImageBitmap(bitmaps.get(position));

      // Clearing first means the list only ever holds the view built by the most recent call.
      imageViews.clear();
      if (!imageViews.contains(imageView))
        imageViews.add(imageView);

      // The listener must be registered through getPositionListener before the gallery renders a
      // non-empty list.
      positionListener.movePosition(position);

    }
    return imageView;

  }

  public interface GalleryPositionListener {
    void movePosition(int position);
  }

  private GalleryPositionListener positionListener;

  public void getPositionListener(GalleryPositionListener positionListener) {
    this.positionListener = positionListener;
  }

}
