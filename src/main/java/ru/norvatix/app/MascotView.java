/*
 * Draws a mascot that reflects connection state: the idle and connected poses come from an
 * eight-frame sprite sheet laid out four columns by two rows, and the expired pose shows a
 * separate drawable. showPose picks a target frame, 0 or 7, and drives the fractional frame field
 * with a ValueAnimator, while onDraw scales one frame to fit the view and cross-fades the two
 * frames around that fractional position.
 */
package ru.norvatix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

final class MascotView extends ImageView {
    /**
     * Static, so the sheet is decoded once and shared by every instance.
     */
    private static Bitmap cachedFrames;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PorterDuffXfermode add = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();
    private final Bitmap frames;
    private ValueAnimator motion;
    private int pose = -1;
    private float frame;

    MascotView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (cachedFrames == null)
            cachedFrames = BitmapFactory.decodeResource(context.getResources(), R.drawable.enot_mascot_frames);
        frames = cachedFrames;
    }

    void showPose(boolean expired, boolean connected) {
        // Pose 0 is idle, 1 connected and 2 expired; expired wins over connected.
        var nextPose = expired ? 2 : connected ? 1 : 0;
        if (nextPose == pose) return;
        var oldPose = pose;
        pose = nextPose;
        stopMotion();
        var target = pose == 1 ? 7f : 0f;
        if (pose == 2) {
            setImageResource(R.drawable.enot_mascot_vpn_ticket);
            invalidate();
            return;
        }
        setImageDrawable(null);
        // Jumps straight to the target instead of animating on the first call, when leaving the
        // expired pose, when detached, or when system animations are off.
        if (oldPose < 0 || oldPose == 2 || !isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            frame = target;
            invalidate();
            return;
        }
        motion = ValueAnimator.ofFloat(frame, target);
        // Duration scales with frame distance at 140 ms per frame with a 120 ms floor; e.g. 3.5 to
        // 7 takes 490 ms, and a full 0 to 7 run takes 980 ms.
        motion.setDuration(Math.max(120, Math.round(Math.abs(target - frame) * 980f / 7f)));
        motion.setInterpolator(new AccelerateDecelerateInterpolator());
        motion.addUpdateListener(animation -> {
            frame = (float) animation.getAnimatedValue();
            invalidate();
        });
        motion.start();
    }

    private void drawFrame(Canvas canvas, int index, int alpha) {
        if (alpha <= 0) return;
        // Indexes run row-major over the 4 by 2 grid, e.g. index 5 is column 1, row 1.
        int column = index % 4;
        int row = index / 4;
        source.set(
                frames.getWidth() * column / 4,
                frames.getHeight() * row / 2,
                frames.getWidth() * (column + 1) / 4,
                frames.getHeight() * (row + 1) / 2);
        ink.setAlpha(alpha);
        canvas.drawBitmap(frames, source, destination, ink);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pose == 2) {
            super.onDraw(canvas);
            return;
        }
        if (frames == null || getWidth() <= 0 || getHeight() <= 0)
            return;
        float frameWidth = frames.getWidth() / 4f;
        float frameHeight = frames.getHeight() / 2f;
        float scale = Math.min(getWidth() / frameWidth, getHeight() / frameHeight);
        float width = frameWidth * scale;
        float height = frameHeight * scale;
        destination.set(
                (getWidth() - width) / 2f,
                (getHeight() - height) / 2f,
                (getWidth() + width) / 2f,
                (getHeight() + height) / 2f);
        float position = Math.max(0f, Math.min(7f, frame));
        int first = (int) position;
        int second = Math.min(7, first + 1);
        // E.g. frame 2.25 blends frame 2 at alpha 191 with frame 3 at alpha 64; the saved layer
        // with ADD mode sums the two, so their weights add back to full strength.
        float amount = position - first;
        if (first == second || amount < 0.001f) {
            drawFrame(canvas, first, 255);
            return;
        }
        int layer = canvas.saveLayer(destination, null);
        drawFrame(canvas, first, Math.round((1f - amount) * 255f));
        ink.setXfermode(add);
        drawFrame(canvas, second, Math.round(amount * 255f));
        ink.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    private void stopMotion() {
        if (motion == null) return;
        motion.removeAllUpdateListeners();
        motion.cancel();
        motion = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopMotion();
        // Snaps to the pose's resting frame so a later reattach does not resume a half-finished
        // transition.
        frame = pose == 1 ? 7f : 0f;
        super.onDetachedFromWindow();
    }
}
