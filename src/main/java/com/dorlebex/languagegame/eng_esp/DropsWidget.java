/*
 * Animates ten expanding, fading coloured circles at random spots. onSizeChanged seeds every blob
 * with a random age, and each onDraw measures the milliseconds since the last frame. It passes
 * them to updateGame, which draws each blob as a blurred filled core plus a ring, ages it and
 * replaces it at the end of its lifetime. onDraw invalidates itself until stopAnimation, and
 * startAnimation resets the frame timer so the paused time does not count as one large step.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public class DropsWidget extends View {

	private static final int TOTAL_BLOBS = 10;

	private Paint paint = new Paint();
	private boolean bStarted = false;
	private boolean paused = false;

	public class Blob
	{
		public float total;
		public float cur;
		public float posx;
		public float posy;
		public float size;
		public int color;
		
		public Blob(float posx, float posy, float size, float total)
		{
			this.total = total;
			this.cur = 0;
			this.posx = posx;
			this.posy = posy;
			this.size = size;
			// Uses the outer class's random. Blue and green each fall in 128–255 and red in 0–39,
			// and alpha is added when drawing.
			color = (255 - random.nextInt(128)) | ((255 - random.nextInt(128)) << 8) | (random.nextInt(40) << 16);
		}
	}

	private float viewWidth;
	private float viewHeight;
	private Blob[] blobs = new Blob[TOTAL_BLOBS];
	private long mLastMove = 0;
	private long now = 0;
	private long time = 0;

	private long createDelay = 2000;
	private long lastCreate;
	private Random random;
	
	public DropsWidget(Context context) {
		super(context);

		paint.setDither(true);
		paint.setAntiAlias(true);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);

		random = new Random(System.currentTimeMillis());
	}
	
	public void stopAnimation() {
		paused = true;
	}
	
	public void startAnimation() {
		mLastMove = 0;	// Reset the frame timer
		paused = false;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		if (w > 0 && h > 0) {
			viewWidth = w;
			viewHeight = h;
			restartGame();
			bStarted  = true;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}	
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if (bStarted) {
			// The first frame after a start or resume gets a zero time step.
			if( mLastMove == 0 )
			{
				mLastMove = System.currentTimeMillis();
			}
			now = System.currentTimeMillis();
			time = now - mLastMove;

			paint.setColor(Color.BLACK);
			paint.setMaskFilter(null);
			canvas.drawColor(Color.TRANSPARENT);
			updateGame(canvas, time);

			// Taken after drawing, so the next step counts only the time since this frame
			// finished.
			mLastMove = System.currentTimeMillis();

			if (!paused){
				invalidate();
			}
		}
	}

	void updateGame(Canvas canvas, long time)
	{
		int i;
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4.0f);
		paint.setMaskFilter(new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.SOLID));
		
		for( i = 0; i < TOTAL_BLOBS; i++ )
		{
			// Alpha falls from 160 to 0 over the lifetime: cur 500 of total 1000 gives 80. The
			// core's radius is a third of the ring's.
			paint.setColor( blobs[i].color | ((160 - (int)(blobs[i].cur * 160 / blobs[i].total)) << 24) );
			canvas.drawCircle(blobs[i].posx, blobs[i].posy, (blobs[i].size * blobs[i].cur / (blobs[i].total * 3)), paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		for( i = 0; i < TOTAL_BLOBS; i++ )
		{
			paint.setColor( blobs[i].color | ((160 - (int)(blobs[i].cur * 160 / blobs[i].total)) << 24) );
			canvas.drawCircle(blobs[i].posx, blobs[i].posy, (blobs[i].size * blobs[i].cur) / blobs[i].total, paint);
			// Age grows by the elapsed milliseconds, and the blob is replaced once age reaches its
			// lifetime.
			blobs[i].cur+=time;
			if( blobs[i].cur >= blobs[i].total )
			{
				createBlob(i);
			}
		}
		paint.setMaskFilter(null);
	}

	void restartGame()
	{
		for( int i = 0; i < TOTAL_BLOBS; i++ )
		{
			createBlob(i);
			// A random starting age keeps the blobs from appearing and expiring together.
			blobs[i].cur = random.nextFloat() * blobs[i].total;
		}
	}
	
	void createBlob(int i)
	{
		// Lifetime is 800–1999 ms. Size is viewWidth/10 plus up to viewWidth/20, so a 400 px wide
		// view gives a final ring radius of 40–60 px.
		blobs[i] = new Blob( random.nextFloat() * viewWidth, random.nextFloat() * viewHeight, viewWidth / TOTAL_BLOBS + (random.nextFloat() * viewWidth / 20), random.nextInt(1200) + 800 );
	}
}
