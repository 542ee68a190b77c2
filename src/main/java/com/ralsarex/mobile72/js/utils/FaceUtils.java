/*
 * Turns bracketed emoticon codes such as "[微笑]" in chat text into inline images, and connects the
 * emoticon picker panel. A static block pairs each code with a drawable by index. The pairs go
 * into FACES, the ordered list given to the panel's adapter, and into FACES_MAP, the lookup that
 * replaceFace uses. replaceFace scans text with PATTERN_FACE and attaches an ImageSpan from
 * getImageSpan over each known code. install and toggleFacePanel find the panel by R.id.face_panel
 * in the given activity or view.
 */
package com.ralsarex.mobile72.js.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import com.ralsarex.mobile72.js.adapter.FaceListAdapter;
import com.ralsarex.mobile72.js.widget.FacePanelView;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceUtils {

	public static class Face {
		
		public final String text;
		public final int imageId;
		
		public Face(String text, int imageId) {
			this.text = text;
			this.imageId = imageId;
		}
	}
	
	/**
	 * Position i here must name the image at position i of FACE_IMAGE_IDS; reordering one array
	 * without the other silently swaps pictures.
	 */
	private static final String[] FACE_TEXTS = new String[] {
		"[微笑]","[大笑]","[眨眼]","[桃心]","[害羞]","[惊讶]","[疑问]","[天真]","[鬼脸]","[悲伤]",
		"[白眼]","[坏笑]","[流泪]","[尴尬]","[鄙视]","[给力]","[挖鼻孔]","[晕]","[切]","[睡觉]",
		"[鼓掌]","[嘘]","[痛恨]","[忐忑]","[失望]","[困惑]","[担心]","[纠结]","[思考]","[窃喜]",
		"[得意]","[呆子]","[闭嘴]","[汗]","[吐]","[惊恐]","[亲亲]","[胜利]","[痛扁]","[吃饭]",
		"[赞]","[喷血]","[再见]","[生病]","[拥抱]","[无聊]","[灵感]","[示爱]","[同意]","[愤怒]",
		"[抓狂]","[爱心]","[心碎]","[玫瑰]","[凋谢]","[猪头]","[菜刀]","[ok]","[强]","[弱]",
		"[便便]","[咖啡]","[礼物]","[蛋糕]","[钱]","[天使]","[恶魔]","[拍砖]","[囧]","[hold]",
		"[足球]","[电视]","[棒棒糖]","[萌猫]","[顶]","[骷髅]"
	};
	
	/**
	 * The static loop runs over this array's length, so it must not be longer than FACE_TEXTS or
	 * class initialisation throws ArrayIndexOutOfBoundsException; both hold 76 entries.
	 */
	private static final Integer[] FACE_IMAGE_IDS = new Integer[] {
		R.drawable.new_expression_frame_001,R.drawable.new_expression_frame_002,R.drawable.new_expression_frame_003,R.drawable.new_expression_frame_004,R.drawable.new_expression_frame_005,
		R.drawable.new_expression_frame_006,R.drawable.new_expression_frame_007,R.drawable.new_expression_frame_008,R.drawable.new_expression_frame_009,R.drawable.new_expression_frame_010,
		R.drawable.new_expression_frame_011,R.drawable.new_expression_frame_012,R.drawable.new_expression_frame_013,R.drawable.new_expression_frame_014,R.drawable.new_expression_frame_015,
		R.drawable.new_expression_frame_016,R.drawable.new_expression_frame_017,R.drawable.new_expression_frame_018,R.drawable.new_expression_frame_019,R.drawable.new_expression_frame_020,
		R.drawable.new_expression_frame_021,R.drawable.new_expression_frame_022,R.drawable.new_expression_frame_023,R.drawable.new_expression_frame_024,R.drawable.new_expression_frame_025,
		R.drawable.new_expression_frame_026,R.drawable.new_expression_frame_027,R.drawable.new_expression_frame_028,R.drawable.new_expression_frame_029,R.drawable.new_expression_frame_030,
		R.drawable.new_expression_frame_031,R.drawable.new_expression_frame_032,R.drawable.new_expression_frame_033,R.drawable.new_expression_frame_034,R.drawable.new_expression_frame_035,
		R.drawable.new_expression_frame_036,R.drawable.new_expression_frame_037,R.drawable.new_expression_frame_038,R.drawable.new_expression_frame_039,R.drawable.new_expression_frame_040,
		R.drawable.new_expression_frame_041,R.drawable.new_expression_frame_042,R.drawable.new_expression_frame_043,R.drawable.new_expression_frame_044,R.drawable.new_expression_frame_045,
		R.drawable.new_expression_frame_046,R.drawable.new_expression_frame_047,R.drawable.new_expression_frame_048,R.drawable.new_expression_frame_049,R.drawable.new_expression_frame_050,
		R.drawable.new_expression_frame_051,R.drawable.new_expression_frame_052,R.drawable.new_expression_frame_053,R.drawable.new_expression_frame_054,R.drawable.new_expression_frame_055,
		R.drawable.new_expression_frame_056,R.drawable.new_expression_frame_057,R.drawable.new_expression_frame_058,R.drawable.new_expression_frame_059,R.drawable.new_expression_frame_060,
		R.drawable.new_expression_frame_061,R.drawable.new_expression_frame_062,R.drawable.new_expression_frame_063,R.drawable.new_expression_frame_064,R.drawable.new_expression_frame_065,
		R.drawable.new_expression_frame_066,R.drawable.new_expression_frame_067,R.drawable.new_expression_frame_068,R.drawable.new_expression_frame_069,R.drawable.new_expression_frame_070,
		R.drawable.new_expression_frame_071,R.drawable.new_expression_frame_072,R.drawable.new_expression_frame_073,R.drawable.new_expression_frame_074,R.drawable.new_expression_frame_075,
		R.drawable.new_expression_frame_076
	};

	/**
	 * Filled once by the static block in table order, which is the order install passes to
	 * FaceListAdapter.
	 */
	public static List<Face> FACES = new ArrayList<Face>();
	/**
	 * Matches "[", then one or more characters that are not brackets, then "]". So "[[微笑]" yields
	 * "[微笑]" starting at the second bracket, and nested brackets never match.
	 */
	public static Pattern PATTERN_FACE = Pattern.compile("(\\[[^\\[\\]]+\\])");
	public static Map<String, Integer> FACES_MAP = new HashMap<String, Integer>();

	static {
		for (int i = 0; i < FACE_IMAGE_IDS.length; i++) {
			Face face = new Face(FACE_TEXTS[i], FACE_IMAGE_IDS[i]);
			FACES.add(face);			
			FACES_MAP.put(FACE_TEXTS[i], FACE_IMAGE_IDS[i]);
		}
	}


	/**
	 * 把文本中的表情标记替换为表情图片
	 */
	public static SpannableString replaceFace(Context context, String text) {
		
	
		// Null gives an empty spannable instead of throwing, so callers can pass raw fields
		// directly.
		if (text == null)
			return new SpannableString("");	
		
		
		SpannableString ss = new SpannableString(text);
		
		Matcher m = PATTERN_FACE.matcher(text);
		
		
		
		while (m.find()) {		
			 
			int start = m.start();
			int end = m.end();
			// Each match is looked up whole, brackets included; codes missing from FACES_MAP, such
			// as "[abc]", stay plain text. For "hi[微笑]" the match runs from 2 to 6 and the span
			// covers exactly those characters.
			Integer imId = FACES_MAP.get(m.group());
			if (imId != null) {
				// INCLUSIVE_EXCLUSIVE means text inserted at the start of the code joins the image
				// span, while text inserted at its end does not.
				ss.setSpan(getImageSpan(context, imId), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
			}
		}
		
		
		return ss;
	}
	
	/**
	 * Draws the drawable into a new bitmap with a 2-pixel transparent margin on every side. A 32
	 * by 32 icon becomes a 36 by 36 bitmap drawn at (2,2)-(34,34), and every matched code gets its
	 * own bitmap.
	 */
	public static ImageSpan getImageSpan(Context context, int imId) {
		Drawable drawable = context.getResources().getDrawable(imId);
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(w + 4, h + 4, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(2, 2, 2 + w, 2 + h);
		drawable.draw(canvas);
		
		// ALIGN_BOTTOM lines up the image's bottom with the bottom of the text line.
		return new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
	}
	
	/**
	 * Does nothing when the activity's layout has no face_panel view.
	 */
	public static void install(Activity activity, FacePanelView.OnFaceClickListener listener) {
		FacePanelView panel = (FacePanelView) activity.findViewById(R.id.face_panel);
		if (panel != null) {
			panel.setAdapter(new FaceListAdapter(activity, FACES));
			panel.setOnFaceClickListener(listener);
		}
	}
	
	/**
	 * Same as the Activity overload, but searches inside the given view and builds the adapter
	 * with ctx.
	 */
	public static void install(Context ctx,View activity, FacePanelView.OnFaceClickListener listener) {
		FacePanelView panel = (FacePanelView) activity.findViewById(R.id.face_panel);
		if (panel != null) {
			panel.setAdapter(new FaceListAdapter(ctx, FACES));
			panel.setOnFaceClickListener(listener);
		}
	}
	
	/**
	 * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE becomes GONE, so
	 * hiding the panel also frees its layout space.
	 */
	public static void toggleFacePanel(Activity activity) {
		View facePanel = activity.findViewById(R.id.face_panel);
		if (facePanel != null) {
			if (facePanel.getVisibility() == View.VISIBLE) {
				facePanel.setVisibility(View.GONE);
			} else {
				facePanel.setVisibility(View.VISIBLE);
			}
		}
	}
}
