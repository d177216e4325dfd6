/*
 * Draws bursts of fading coloured dots at the last touch point. The touch listener records each
 * ACTION_DOWN position, and createStars consumes it, spawning 30 to 39 stars and then clearing it,
 * so one touch gives at most one burst. onDraw measures the milliseconds since the previous frame
 * and hands them to updateGame, which draws each star, advances it and drops finished ones. The
 * view keeps invalidating itself while stars remain and it is not paused. Nothing is drawn until
 * onSizeChanged has supplied a real size.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ParticlesWidget extends View {
	
	private float w, h;
	private Paint p;
	private boolean bStarted = false;

	private boolean paused = false;

	/**
	 * Lookup tables by whole degree 0 to 359, so Star.direction indexes them without trigonometry
	 * on each frame.
	 */
	private float [] sinValues=new float[360];
	private float [] cosValues=new float[360];
	private long mLastMove =0;

	private long now=0,time=0,lastCreate;
	private long createDelay=2000;
	/**
	 * -1 marks no pending touch; createStars needs both values above 0, so a touch at x or y equal
	 * to 0 is ignored.
	 */
	private float lastX=-1,lastY=-1;

	private List<Star> stars;
	private Random rand;

	public ParticlesWidget(Context context) {
		super(context);

		stars= new LinkedList<Star>();
		p = new Paint();
		p.setDither(true);
		p.setAntiAlias(true);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.0f);
		p.setTextAlign(Paint.Align.CENTER);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setFilterBitmap(true);

		rand = new Random(System.currentTimeMillis());

		for (int i = 0; i < 360; i++)
		{
			cosValues[i] = (float)Math.cos(i * Math.PI / 180.0);
			sinValues[i] = (float)Math.sin(i * Math.PI / 180.0);
		}
		
		// Returns false, so the event is not consumed and other handlers still receive it.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					lastX=event.getX();
					lastY=event.getY();
					break;
				}
				return false;
			}

		});
	}

	/**
	 * Clears stars and sets paused, so onDraw stops requesting new frames.
	 */
	public void stopAnimation() {
		paused = true;
		stars.clear();
	}

	/**
	 * Resetting mLastMove makes the next frame advance by 0 ms.
	 */
	public void startAnimation() {
		mLastMove=0;
		paused = false;
		stars.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Only start once the view has a real size
		if (w > 0 && h > 0) {
			this.w = w;
			this.h = h;			
			restartGame();
			bStarted = true;
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bStarted == true) {

			// A zero mLastMove, after startAnimation or createStars, becomes now, so the first
			// frame's time is 0 rather than the whole clock value.
			if (mLastMove == 0)
				mLastMove = System.currentTimeMillis();

			now = System.currentTimeMillis();
			time = (now - mLastMove);

			p.setColor(Color.BLACK);
			p.setMaskFilter(null);

			canvas.drawColor(Color.TRANSPARENT);
			
			if (stars.size() > 0)
				updateGame(canvas, time);

			mLastMove = System.currentTimeMillis();

			if (!paused) {
				if (stars.size() > 0) {
					invalidate();
				}
			}
		}
	}

	/**
	 * For example, cur 300 of total 600 gives percentDone 0.5, alpha 128, and the star drawn
	 * halfway along its distance. Time is added after drawing; finished stars are removed in a
	 * second pass through an iterator, so the list is not changed during the for-each loop.
	 */
	void updateGame(Canvas canvas, float time) {
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(1.0f);

		// Draw them here
		for (Star star : stars) {
			float percentDone = star.cur / star.total;
			int alpha=255 - (int) (255 * percentDone);
			// Alpha goes in the top byte, above the 24-bit RGB colour of the star.
			int newColor=(alpha<<24)|star.color;
			p.setColor(newColor);			
			canvas.drawCircle(star.posx + star.distance * percentDone * cosValues[star.direction], star.posy+star.distance*percentDone*sinValues[star.direction], star.radius,
					p);
			star.cur+=time;
		}

		Iterator<Star> iter=stars.iterator();
		while(iter.hasNext()){
			Star s=iter.next();
			if(s.cur>=s.total){
				iter.remove();
			}
		}
	}

	void restartGame() {

		stars.clear();

	}

	public void createStars() {
		
		if(lastX>0 && lastY>0){
		mLastMove = 0;
		// Radius 1 to 2, direction 0 to 359 degrees, travel w/6 to w/3, lifetime 500 to 749 ms.
		int amount = rand.nextInt(10) + 30;

		for (int i = 0; i < amount; i++) {
			stars.add(new Star(lastX, lastY,1+ rand.nextFloat()*1, rand.nextInt(360), w / 6 + rand.nextFloat() * w/6, rand.nextInt(250) + 500));
		}
		lastX=lastY=-1;
		invalidate();
		}

	}

	public class Star {

		public float total,cur;
		public float posx, posy, radius;
		public int direction, color;
		public float distance;

		public Star(float x, float y, float radius, int direction, float dist,
				float time) {
			this.total = time;
			this.cur = 0;
			this.posx = x;
			this.posy = y;
			this.radius = radius;
			this.direction = direction;
			this.distance = dist;
			// RGB without alpha: blue 0 to 49, green 156 to 255, red 0 to 127.
			color = rand.nextInt(50) | (255 - rand.nextInt(100))<<8 | (rand.nextInt(128)<<16);			
		}

	}
}
