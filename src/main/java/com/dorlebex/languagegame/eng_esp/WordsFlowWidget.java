/*
 * Draws words from the cursor's TRANS column falling down the view in random greys and sizes. A
 * fixed array of fourteen blobs holds each word's x position, size, colour and lifetime in
 * milliseconds. Each frame advances every blob by the milliseconds since the last frame and
 * replaces any blob that has reached the bottom. Drawing needs a non-zero size from onSizeChanged
 * and blobs built by restartGame from a non-empty cursor. The view keeps invalidating itself until
 * stopAnimation is called.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public class WordsFlowWidget extends View
{
	private Paint p = new Paint();
	private boolean bStarted = false;	
	private boolean paused = false;
	private Blob blobs[] = null;	
	private long mLastMove = 0;
	private long now = 0;
	private long time = 0;
	private float w,h;
	private static final int TOTAL_BLOBS = 14;
	private long createDelay = 2000;
	private long lastCreate;
	private Cursor cursor;
	private Random rand;
	private int wordIndex;

    public class Blob 
    {
        public float total;
        public float cur;
        public float posx;
        public float posy;
        public float size;
        public int color;
        public String word;

        public Blob(float x, float y, float s, float tot) 
        {
           total = tot;        	
           cur = 0;            
           posx = x;
           posy = y;
           size = s;
           // This requires a non-empty cursor, and restartGame only builds blobs when the cursor
           // has rows.
           cursor.moveToPosition(rand.nextInt(cursor.getCount()));
           word = cursor.getString(wordIndex);
           int ci = rand.nextInt(72);
           // ci is added to each colour channel, so channels range from 0x30 to 0x77. For example,
           // ci 16 gives 0xFF404040.
           color = 0xFF303030 + (ci|(ci<<8)|(ci<<16));
        }
    }	
	
	public WordsFlowWidget(Context context)
	{
		super(context);
		p.setStrokeWidth(4f);
        p.setDither(true);
        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setFilterBitmap(true);
        rand = new Random(System.currentTimeMillis());
	}

	public void stopAnimation()
	{
		paused = true;
	}
	
	public void startAnimation(Cursor newCursor)
	{
		mLastMove = 0;
		cursor = newCursor;
		wordIndex = newCursor.getColumnIndex("TRANS");
		restartGame();
		paused = false;
		invalidate();		
	}
	
	@Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) 
	{
        if(width > 0 && height > 0)
        {
            w = width;
            h = height;
            restartGame();
            bStarted = true;
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(!bStarted)
			return;
		// On the first frame after a start, the elapsed time is zero, so blobs do not jump.
		if (mLastMove == 0) 
		{
            mLastMove = System.currentTimeMillis();
        } 
        now = System.currentTimeMillis();
        time = now - mLastMove;
        p.setColor(Color.BLACK);
        p.setMaskFilter(null);
        canvas.drawColor(Color.TRANSPARENT);
        updateGame(canvas, time);
        // The timestamp is taken after drawing, so time spent in updateGame is not added to the
        // next frame.
        mLastMove = System.currentTimeMillis();

        if (!paused)
            invalidate();
	}

    void updateGame(Canvas canvas, long elapsed)
    {
        if (null == blobs)
            return;

        for (int i = 0; i < TOTAL_BLOBS; i++)
        {
            p.setColor(blobs[i].color);
            p.setTextSize(blobs[i].size);
            // The y position is the height scaled by progress. With h 800, cur 3000 and total 6000
            // it is 400, so a blob crosses the view in total milliseconds.
            canvas.drawText(blobs[i].word, blobs[i].posx, (h * blobs[i].cur / blobs[i].total),
            		p);
            blobs[i].cur += elapsed;

            if (blobs[i].cur >= blobs[i].total)
            	createBlob(i);
        }
    }

    void restartGame() 
    {
    	if(null == cursor || cursor.getCount() <= 0)
    	{
    		blobs = null;
    		return;
    	}
        blobs = new Blob[TOTAL_BLOBS];
        for (int i = 0; i < TOTAL_BLOBS; i++) 
        {
            createBlob(i);
            // Blobs start at a random point of their fall so they do not all begin at the top
            // together.
            blobs[i].cur = rand.nextFloat()*blobs[i].total;
        }
    }
	
    void createBlob(int i)
    {
       blobs[i] = new Blob(
               w * rand.nextFloat(),
               (h-10) * rand.nextFloat(),
               12 + rand.nextInt(8),
               4000 + rand.nextInt(4000));       	
    }

}
