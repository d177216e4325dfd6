/*
 * Animates a fixed pool of blurred circles that rise from the bottom of the view to the top while
 * fading. onSizeChanged stores the size and seeds every blob at a random age. onDraw then measures
 * the ms since the previous frame and passes it to updateGame, which draws each blob, ages it and
 * replaces it once it expires. Frames chain through invalidate until stopAnimation sets paused;
 * startAnimation zeroes the frame clock so the paused time is not applied as one large step.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public class FlowWidget extends View {

    private static final int TOTAL_BLOBS = 14;        // Maximum blobs on the screen
    private Paint paint = new Paint();
    private float width;
    private float height;
    private boolean bStarted = false;
    private boolean paused = false;
    private long lastCreate;
    private Blob blobs[] = new Blob[TOTAL_BLOBS];

    private long mLastMove = 0;

    private long now = 0;
    private long time = 0;

    private long createDelay = 2000; // 2 secs
    private Random rand;

    public FlowWidget(Context context) {
        super(context);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);

        rand = new Random(System.currentTimeMillis());

    }

    public void stopAnimation() {
        paused = true;
    }

    public void startAnimation() {
        mLastMove = 0;
        paused = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            width = w;
            height = h;
            restartGame();
            bStarted = true;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onSizeChanged has received a positive size, because blob
        // positions depend on width and height.
        if (bStarted) {

            // A zero clock makes the first frame's delta 0.
            if (mLastMove == 0) {
                mLastMove = System.currentTimeMillis();
            }

            now = System.currentTimeMillis();
            time = now - mLastMove;

            paint.setColor(Color.BLACK);
            paint.setMaskFilter(null);

            // Clear everything in the screen
            canvas.drawColor(Color.TRANSPARENT);

            updateGame(canvas, time);

            // The timestamp is taken after drawing, so the next delta covers only the gap up to
            // the next frame.
            mLastMove = System.currentTimeMillis();

            if (!paused) {
                invalidate(); // Force a re-draw
            }

        }

    }

    void updateGame(Canvas canvas, long delta) {

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));

        for (int i = 0; i < TOTAL_BLOBS; i++) {

            // Fade out over the blob's life
            int alpha = 200 - (int) (170f * blobs[i].cur / blobs[i].total);
            // The blob color leaves the top byte zero, so OR-ing sets alpha; at half its life,
            // alpha is 200 - 85 = 115.
            paint.setColor(blobs[i].color | (alpha << 24));

            // y moves from height at cur 0 up to 0 at cur == total.
            canvas.drawCircle(blobs[i].posx, height - height * blobs[i].cur / blobs[i].total, blobs[i].size, paint);

            blobs[i].cur = blobs[i].cur + delta;
            // The replacement blob starts at age 0, back at the bottom.
            if (blobs[i].cur >= blobs[i].total) {
                createBlob(i);
            }

        }

        paint.setMaskFilter(null);
    }


    /**
     * Sets the game back to start.
     */
    void restartGame() {
        for (int i = 0; i < TOTAL_BLOBS; i++) {
            createBlob(i);
            // Random starting ages spread the blobs over the screen instead of all rising
            // together.
            blobs[i].cur = rand.nextFloat() * blobs[i].total; // Start at a random point of its life
        }
    }

    /**
     * Create a new blob at the bottom of the view
     */
    void createBlob(int i) {
        // x lies across the width, radius is 4 to 9 px and lifetime is 3000 to 5999 ms.
        blobs[i] = new Blob(rand.nextFloat() * width, height, rand.nextInt(6) + 4, rand.nextInt(3000) + 3000);
    }

    /**
     * A single glowing particle rising up the view.
     */
    public class Blob {

        public float posx, posy;
        public float size;
        public float total;    // Total ms the blob lives
        public float cur;    // Ms has been alive
        public int color;

        public Blob(float posx, float posy, float size, float total) {
            this.total = total;
            this.cur = 0;
            this.posx = posx;
            this.posy = posy;
            this.size = size;
            // Blue and green fall in 128 to 255 and red in 0 to 39, giving a cyan tint.
            this.color = (255 - rand.nextInt(128)) | ((255 - rand.nextInt(128)) << 8 | ((rand.nextInt(40)) << 16));
        }

    }

}
