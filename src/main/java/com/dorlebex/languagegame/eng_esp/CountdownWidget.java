/*
 * Draws a vertical countdown gauge: a background stretched to the view from top, middle and bottom
 * slice images, with a foreground built the same way and drawn over it. The foreground is cut from
 * the top, so only the lower `progress` share of the fill area shows. onSizeChanged records the
 * size and flags a rebuild, and the next onDraw calls updateBitmaps. That call rebuilds both
 * bitmaps and sets contentTop and contentBottom. updateProgress and resetProgress change progress
 * and redraw, and nothing is drawn before the view has a non-zero size.
 */
package com.dorlebex.languagegame.eng_esp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import java.util.Random;

public class CountdownWidget extends ImageView {

	/**
	 * Rows in the unscaled top and bottom slice images where the fill area starts and ends;
	 * updateBitmaps multiplies them by the width scale.
	 */
	private static final int COUNTDOWN_CONTENT_TOP = 19;
	private static final int COUNTDOWN_CONTENT_BOTTOM = 97;
	
	private boolean bStarted = false;
	
	// Drawing 
	private boolean isValuesUpdated = false;
	private float valueTotal;
	private float valueCurrent;
	private Paint paint = new Paint();
	
	private Context context;
	private Random random;
	private Resources resources;
	private Bitmap bmBg = null;
	private Bitmap bmFg = null;
	private boolean isSizeUpdated = false;
	private boolean isSizeChanged = false;
	/**
	 * Share of the fill area shown, counted from the bottom: 1.0 shows all of it.
	 */
	private float progress = 1.0f;
	private float contentTop;
	private float contentBottom;
	
	private float viewWidth;
	private float viewHeight;
	
	public CountdownWidget(Context context) {
		super(context);
		this.context = context;

		paint.setDither(true);
		paint.setAntiAlias(true);

		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		random = new Random(System.currentTimeMillis());
	    
 	    this.resources = getResources();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// Bitmap.createBitmap rejects zero dimensions, so zero sizes are ignored and the earlier
		// bitmaps are kept.
		if (w > 0 && h > 0) {
			viewWidth = w;
			viewHeight = h;
			isSizeChanged = true;
			isSizeUpdated = true;
		}
	    Log.d("TEST","onSizeChanged: " + w + ", " + h);
		super.onSizeChanged(w, h, oldw, oldh);
	}	
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		// The foreground source and destination rects are equal, so it is copied unscaled from the
		// cut line down. With contentTop 20, contentBottom 120 and progress 0.25, the cut is at 20
		// + 100 * 0.75 = 95.
		if (isSizeUpdated) {

			// Prepare bg bitmaps
			if (isSizeChanged) {
				// Cleared before the rebuild so the bitmaps are decoded once per size change, not
				// on every frame.
				isSizeChanged = false;

				updateBitmaps();
			}
			
			// Draw bg images
			canvas.drawBitmap(bmBg, null, new Rect(0, 0, (int)viewWidth, (int)viewHeight), paint);

			// Draw fg images
			canvas.drawBitmap(bmFg, new Rect(0, (int)(contentTop + (contentBottom - contentTop) * (1.0f - progress)), (int)viewWidth, bmFg.getHeight()), 
					new Rect(0, (int)(contentTop + (contentBottom - contentTop) * (1.0f - progress)), (int)viewWidth, bmFg.getHeight()), paint);
		    	    
		}
	}

	private void updateBitmaps() {
	    // Draw bg bitmap
	    if (bmBg != null) {
	    	bmBg.recycle();
	    }
	    bmBg = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
	    Canvas bmCanvas = new Canvas(bmBg);
	    bmCanvas.drawColor(Color.TRANSPARENT);
	    
	    Bitmap bgImg = BitmapFactory.decodeResource(resources, R.drawable.bg_top);
	    // The scale comes from the top slice's width and also sets every slice's height. A 100 px
	    // wide image in a 300 px view gives scale 3, so contentTop is 19 * 3 = 57.
	    float scale = viewWidth / bgImg.getWidth();
	    float topHeight = bgImg.getHeight() * scale;
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, 0, viewWidth, topHeight), paint);
	    contentTop = COUNTDOWN_CONTENT_TOP * scale;
	    bgImg.recycle();
	    bgImg = BitmapFactory.decodeResource(resources, R.drawable.bg_bottom);
	    // The bottom slice is anchored to the view's bottom edge, and the middle slice later
	    // stretches over the gap between topHeight and bottomOffset.
	    float bottomOffset = viewHeight - bgImg.getHeight() * scale;
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, bottomOffset, viewWidth, viewHeight), paint);
	    contentBottom = bottomOffset + COUNTDOWN_CONTENT_BOTTOM * scale;
	    bgImg.recycle();
	    bgImg = BitmapFactory.decodeResource(resources, R.drawable.bg_mid);
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, topHeight, viewWidth, bottomOffset), paint);

	    // Draw fg bitmap
	    if (bmFg != null) {
	    	bmFg.recycle();
	    }
	    // The foreground reuses topHeight and bottomOffset, so its fill area lines up with the
	    // background.
	    bmFg = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
	    bmCanvas = new Canvas(bmFg);
	    bmCanvas.drawColor(Color.TRANSPARENT);
	    
	    bgImg.recycle();
	    bgImg = BitmapFactory.decodeResource(resources, R.drawable.fg_top);
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, 0, viewWidth, topHeight), paint);
	    bgImg.recycle();
	    bgImg = BitmapFactory.decodeResource(resources, R.drawable.fg_bottom);
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, bottomOffset, viewWidth, viewHeight), paint);
	    bgImg.recycle();
	    bgImg = BitmapFactory.decodeResource(resources, R.drawable.fg_mid);
	    bmCanvas.drawBitmap(bgImg, null, new RectF(0, topHeight, viewWidth, bottomOffset), paint);
	    bgImg.recycle();
	}

	/**
	 * Sets the current progress from the given value and total.
	 * 
	 * @param total Progress max value
	 * @param value Progress value
	 */
	public void updateProgress(long total, long value) {
		// With total 60000 and value 15000, progress is 0.25, so a quarter of the fill area shows.
		progress = (float) value / (float) total;
		invalidate();
	}
	
	/** 
	 * Resets the progress to 0.
	 */
	public void resetProgress() {
		// The cut line moves to contentBottom, so no part of the fill area's foreground is drawn.
		progress = 0.0f;
		invalidate();
	}
	
}
