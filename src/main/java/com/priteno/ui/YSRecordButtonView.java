/*
 * Draws a circular record and playback control whose look depends on a YSRecordButtonState.
 * Callers set the state and the recording, playback and clip times through setters, each of which
 * calls invalidate(). onDraw then hands off to one drawing method for that state. The drawing
 * methods share CGRectMake for density scaling and angleForAudioTime for turning times into arc
 * sweeps, so every shape is laid out in dp on the same 6..134 dp box, centered at 70 dp.
 */
package com.priteno.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class YSRecordButtonView extends View {

    /**
     * The times use whatever unit clipTime uses (45000 by default), and strokeWidth is already in
     * pixels. Writing these public fields directly skips invalidate(), so the change appears only
     * at the next redraw.
     */
    public long recordingTime, playbackTime, clipTime, strokeWidth;
    public YSRecordButtonState recordState;

    public YSRecordButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        recordingTime = 0;
        playbackTime = 0;
        clipTime = 45000;

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 6 dp to whole pixels, rounded to nearest: at density 1.5, 9.0 + 0.5 = 9.5
        // truncates to 9; at density 2.0, 12.5 gives 12.
        strokeWidth =  (long) (6.0f * scale + 0.5f);

        recordState = YSRecordButtonState.YSRecordButtonNotYetRecording;
    }

    public long getRecordingTime() { return recordingTime; }
    /**
     * Each setter stores the value and calls invalidate() so that onDraw runs again with it.
     */
    public void setRecordingTime(long time) {
        recordingTime = time;
        invalidate();
    }

    public long getPlaybackTime() { return playbackTime; }
    public void setPlaybackTime(long time) {
        playbackTime = time;
        invalidate();
    }

    public long getClipTime() { return clipTime; }
    public void setClipTime(long time) {
        clipTime = time;
        invalidate();
    }

    public YSRecordButtonState getRecordState() { return recordState; }
    /**
     * A null state is stored as given, and the switch in onDraw would then throw
     * NullPointerException.
     */
    public void setRecordState(YSRecordButtonState state) {
        recordState = state;
        invalidate();
    }


    /**
     * Takes a box in dp and returns it in pixels by scaling every edge by density; at density 2,
     * (6,6,128,128) becomes left/top 12 and right/bottom 268.
     */
    protected RectF CGRectMake(float x, float y, float width, float height) {
        final float scale = getResources().getDisplayMetrics().density;
        return new RectF( x * scale, y * scale, (x + width) * scale, (y + height) * scale);
    }

    /**
     * Maps a time to degrees of sweep as a share of clipTime: with clipTime 45000, 22500 gives 180
     * and 45000 gives 360. Times past clipTime give more than 360, and a clipTime of 0 makes the
     * float division yield Infinity or NaN rather than throw.
     */
    protected float angleForAudioTime(long time) {
        return ((float) time) / ((float) clipTime) * 360.0f;
    }

    protected void onDrawNotYetRecording(Canvas canvas) {
        // Fills first and then strokes the same oval, so the dark outline sits over the grey edge;
        // the 6 dp inset leaves room for the half of the stroke that falls outside the oval.
        Paint p = new Paint();
        p.setAntiAlias(true);

        int recordSteel = Color.argb(255, 210, 218, 224);
        int recordDarkSteel = Color.argb(255, 167, 180, 192);
        int recordheadOrange = Color.argb(255,255,118,0);

        // RECORD BUTTON CIRCLE
        RectF recordButtonRect = CGRectMake(6,6,128,128);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordSteel);
        canvas.drawOval(recordButtonRect, p);

        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordDarkSteel);
        canvas.drawOval(recordButtonRect, p);

        // RECORD BUTTON ORANGE CIRCLE
        RectF recordIconPath = CGRectMake(52,52,36,36);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        // The 36 dp dot spans 52..88, which centers it on 70 dp, the middle of the 6..134 circle.
        p.setColor(recordheadOrange);
        canvas.drawOval(recordIconPath, p);
    }

    protected void onDrawCurrentlyRecording(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);

        int recordSteel = Color.argb(255, 210, 218, 224);
        int recordDarkSteel = Color.argb(255, 167, 180, 192);
        int recordheadOrange = Color.argb(255,255,118,0);

        // RECORD BUTTON CIRCLE
        RectF recordButtonRect = CGRectMake(6,6,128,128);

        // RECORD BUTTON PIE
        float recordHeadEndAngle = angleForAudioTime(recordingTime);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordSteel);
        canvas.drawOval(recordButtonRect, p);

        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordDarkSteel);
        canvas.drawOval(recordButtonRect, p);

        p.setStyle(Paint.Style.FILL);
        // The two 6 dp pause bars span 61..67 and 73..79, leaving a 6 dp gap centered on 70 dp.
        p.setColor(recordheadOrange);

        // ORANGE PAUSE ICON
        RectF pauseLeftRect = CGRectMake(61,52,6,36);

        // Fill in
        canvas.drawRoundRect(pauseLeftRect, 1,1,p);

        RectF pauseRightRect =  CGRectMake(73,52,6,36);

        // Fill in
        canvas.drawRoundRect(pauseRightRect, 1,1,p);

        // RECORD HEAD
        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordheadOrange);

        RectF recordHeadRect = CGRectMake(6,6,128,128);
        // Android measures arc angles clockwise from 3 o'clock, so a start of 90 begins the record
        // head at the bottom and sweeps clockwise. The arc uses the same rect and width as the
        // grey outline, so it covers the outline wherever it is drawn.
        canvas.drawArc(recordHeadRect, 90, recordHeadEndAngle, false, p);
    }

    protected void onDrawStoppedRecording(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);

        int recordSteel = Color.argb(255, 210, 218, 224);
        int recordDarkSteel = Color.argb(255, 167, 180, 192);
        int recordheadOrange = Color.argb(255,255,118,0);

        // RECORD BUTTON CIRCLE
        RectF recordButtonRect = CGRectMake(6,6,128,128);


        // RECORD BUTTON PIE
        float recordHeadEndAngle = angleForAudioTime(recordingTime);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordSteel);
        canvas.drawOval(recordButtonRect, p);

        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordDarkSteel);
        canvas.drawOval(recordButtonRect, p);

        // RECORD BUTTON ORANGE CIRCLE
        RectF recordIconPath = CGRectMake(52,52,36,36);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordheadOrange);
        canvas.drawOval(recordIconPath, p);




        // RECORD HEAD
        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordheadOrange);

        RectF recordHeadRect = CGRectMake(6,6,128,128);
        // This is the same arc as while recording, drawn over the dot, so the stopped view shows
        // how much of the clip was recorded.
        canvas.drawArc(recordHeadRect, 90, recordHeadEndAngle, false, p);

    }

    protected void onDrawPlaying(Canvas canvas) {

        Paint p = new Paint();
        p.setAntiAlias(true);

        int recordSteel = Color.argb(255, 210, 218, 224);
        int recordDarkSteel = Color.argb(255, 167, 180, 192);
        int recordheadOrange = Color.argb(255,255,118,0);
        int playheadBlack = Color.BLACK;

        // RECORD BUTTON CIRCLE
        RectF recordButtonRect = CGRectMake(6,6,128,128);

        // RECORD BUTTON PIE
        float recordHeadEndAngle = angleForAudioTime(recordingTime);
        // The clamp keeps the black play head from passing the orange record head: recordingTime
        // 30000 and playbackTime 40000 on a 45000 clip give 266.7, which is cut to 240 degrees.
        float playHeadEndAngle = Math.min(angleForAudioTime(playbackTime), recordHeadEndAngle);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordSteel);
        canvas.drawOval(recordButtonRect, p);

        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordDarkSteel);
        canvas.drawOval(recordButtonRect, p);

        // RECORD BUTTON ORANGE CIRCLE
        RectF recordIconPath =  CGRectMake(52,52,36,36);

        // Fill in
        p.setStyle(Paint.Style.FILL);
        p.setColor(recordheadOrange);

        canvas.drawOval(recordIconPath, p);

        // RECORD HEAD
        // Outline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(recordheadOrange);

        RectF recordHeadRect = CGRectMake(6,6,128,128);
        canvas.drawArc(recordHeadRect, 90, recordHeadEndAngle, false, p);

        // PLAY HEAD
        // Outline
        RectF playHeadRect = CGRectMake(6,6,128,128);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(playheadBlack);
        // Drawn after the orange arc from the same start, so black covers the recorded part from
        // the bottom up to the playback point.
        canvas.drawArc(playHeadRect, 90, playHeadEndAngle, false, p);

    }

    protected void onDrawPausedPlaying(Canvas canvas) {

        // Paused playback is drawn exactly like playing; only the stored state differs.
        onDrawPlaying(canvas);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Draw the clear transparent
        canvas.drawColor(Color.argb(0, 255, 255, 255));

        // Exactly one drawing method runs per call, chosen by recordState, and each branch also
        // prints the state name to standard output on every redraw.
        switch(recordState) {
            case YSRecordButtonNotYetRecording:
                System.out.println("YSRecordButtonNotYetRecording");
                onDrawNotYetRecording(canvas);
                break;

            case YSRecordButtonCurrentlyRecording:
                System.out.println("YSRecordButtonCurrentlyRecording");
                onDrawCurrentlyRecording(canvas);
                break;

            case YSRecordButtonStoppedRecording:
                System.out.println("YSRecordButtonStoppedRecording");
                onDrawStoppedRecording(canvas);
                break;

            case YSRecordButtonPlaying:
                System.out.println("YSRecordButtonPlaying");
                onDrawPlaying(canvas);
                break;

            case YSRecordButtonPausedPlaying:
                System.out.println("YSRecordButtonPausedPlaying");
                onDrawPausedPlaying(canvas);
                break;
        }
    }
}
