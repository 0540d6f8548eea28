/*
 * Draws the home screen's controls straight onto a Canvas: a round power button, a set of line
 * icons on a 24-unit grid, tab items built from those icons, and a pill-shaped action button. dp
 * and surface are shared helpers, and ticket is shared by Icon kind 1 and AccessButton, both of
 * which scale the canvas to the 24-unit grid before calling it. Each view keeps its own Paint.
 * State flags only call invalidate, so onDraw reads them on the next frame.
 */
package ru.norvatix.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom-drawn surfaces for the home screen: a glowing lime power disc,
 * tab icons and primary action buttons.
 */
final class RoundHome {
    /**
     * MUTED colours inactive tabs and LIME active ones; the 0x..C4F878 alpha constants below reuse
     * LIME's RGB (196 = C4, 248 = F8, 120 = 78).
     */
    static final int MUTED = Color.rgb(174, 190, 180), LIME = Color.rgb(196, 248, 120);

    /**
     * Scales by screen density and rounds, e.g. density 2.75 turns 28 into 77 px.
     */
    static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

    /**
     * A flat rounded rectangle; navItem uses it as the ripple mask, which sets the ripple's shape.
     */
    static GradientDrawable surface(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(radius); return d;
    }

    /**
     * The background is removed and super.onDraw is never called, so everything visible, including
     * any text, comes from onDraw below.
     */
    static final class PowerButton extends Button {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean connected, needsSubscription;
        PowerButton(Context c) {
            super(c); setBackground(null); setStateListAnimator(null); setPadding(0, 0, 0, 0); setMinimumWidth(0);
            setMinimumHeight(0); setAllCaps(false);
        }
        /**
         * Both setters redraw only when the value actually changes.
         */
        void connected(boolean value) { if (connected != value) { connected = value; invalidate(); } }
        void needsSubscription(boolean value) { if (needsSubscription != value) { needsSubscription = value; invalidate(); } }
        /**
         * Pressed, focused and enabled all change the colours, so every drawable state change
         * forces a redraw.
         */
        @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            int shortSide = Math.min(getWidth(), getHeight());
            // The disc radius is half the short side minus 14dp, so at 28dp or less it would be
            // zero or negative.
            if (shortSide <= dp(getContext(), 28)) return;
            // The glow drawn next has radius + 40dp, which reaches 26dp beyond half the short
            // side.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = shortSide / 2f - dp(getContext(), 14);
            // The disabled colour is used for both the rim and the end of the disc gradient.
            int line = isEnabled() ? LIME : Color.rgb(114, 137, 100);
            paint.setStyle(Paint.Style.FILL);
            // The glow's centre alpha is 0x48 when connected and 0x30 otherwise; it fades to 0x24
            // at 62% of the radius and to transparent at the edge.
            paint.setShader(new RadialGradient(cx, cy, radius + dp(getContext(), 40),
                new int[]{connected ? 0x48C4F878 : 0x30C4F878, 0x24C4F878, 0},
                new float[]{0f, .62f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius + dp(getContext(), 40), paint); paint.setShader(null);
            // The diagonal runs from top-left to bottom-right; pressing darkens only the start
            // colour.
            paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                isPressed() ? Color.rgb(169, 224, 91) : Color.rgb(224, 255, 155), line, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(getContext(), 2)); paint.setColor(line);
            canvas.drawCircle(cx, cy, radius, paint);
            // The focus ring is a 1dp circle 6dp inside the rim.
            if (isFocused()) { paint.setStrokeWidth(dp(getContext(), 1)); canvas.drawCircle(cx, cy, radius - dp(getContext(), 6), paint); }
            // Glyph size is 34% of the radius; the stroke is 6% of the radius but never below 4dp.
            float icon = radius * .34f;
            paint.setColor(Color.rgb(16, 21, 18));
            paint.setStrokeWidth(Math.max(dp(getContext(), 4), radius * .06f)); paint.setStrokeCap(Paint.Cap.ROUND);
            // A closed seven-point outline: three peaks above a flat base, stroked rather than
            // filled.
            if (needsSubscription) {
                Path p = new Path();
                p.moveTo(cx - icon * 1.2f, cy - icon * .6f); p.lineTo(cx - icon * .6f, cy);
                p.lineTo(cx, cy - icon * 1.1f); p.lineTo(cx + icon * .6f, cy);
                p.lineTo(cx + icon * 1.2f, cy - icon * .6f); p.lineTo(cx + icon * .9f, cy + icon * .9f);
                p.lineTo(cx - icon * .9f, cy + icon * .9f); p.close(); canvas.drawPath(p, paint);
            } else {
                // The arc starts at -52° and sweeps 284°, leaving a 76° gap centred on straight up
                // (-90°); the line then runs from 1.18 to 0.18 glyph units above centre, through
                // that gap.
                canvas.drawArc(new RectF(cx - icon, cy - icon, cx + icon, cy + icon), -52, 284, false, paint);
                canvas.drawLine(cx, cy - icon * 1.18f, cx, cy - icon * .18f, paint);
            }
            // Restores cap and style because the same Paint is reused on every draw.
            paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * kind selects the glyph: 0, 1, 2, 3, 5, 6 and 7 have their own branches, and any other value,
     * 4 included, falls through to the bell-shaped last branch.
     */
    static final class Icon extends View {
        final int kind, color; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Icon(Context c, int kind, int color) {
            // Hidden from accessibility because navItem announces the whole item through its
            // content description.
            super(c); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas c) {
            float side = Math.min(getWidth(), getHeight());
            // Centres a square of the short side and scales it to 24 units. For example, a 66×48
            // px view gives side 48, a 9 px x offset and scale 2, so the 1.7 stroke becomes 3.4
            // px.
            c.save(); c.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f); float s = side / 24f; c.scale(s, s);
            p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f);
            p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            if (kind == 0) {
                path.moveTo(2, 11); path.lineTo(12, 2); path.lineTo(22, 11); path.lineTo(20, 11);
                path.lineTo(20, 22); path.lineTo(15, 22); path.lineTo(15, 15); path.lineTo(9, 15);
                path.lineTo(9, 22); path.lineTo(4, 22); path.lineTo(4, 11); path.close();
                // The only glyph that is filled rather than stroked.
                p.setStyle(Paint.Style.FILL); c.drawPath(path, p);
            } else if (kind == 1) {
                ticket(c, p);
            } else if (kind == 2) {
                // The shoulders are the upper half of a circle centred at (12, 21) with radius 8,
                // so they peak at y 13 and end at y 21, inside the grid.
                c.drawCircle(12, 7, 4, p); c.drawArc(new RectF(4, 13, 20, 29), 180, 180, false, p);
            } else if (kind == 3) {
                // Thirty-two points 11.25° apart; indices with i % 4 of 1 or 2 sit out at 9.5, so
                // the outline forms eight teeth, each two points wide, around a 3.2 hub.
                for (int i = 0; i < 32; i++) {
                    double angle = i * Math.PI / 16d; float r = i % 4 == 1 || i % 4 == 2 ? 9.5f : 7.7f;
                    float x = 12 + (float) Math.cos(angle) * r, y = 12 + (float) Math.sin(angle) * r;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close(); c.drawPath(path, p); c.drawCircle(12, 12, 3.2f, p);
            } else if (kind == 5) {
                RectF envelope = new RectF(2, 5, 22, 20); c.drawRoundRect(envelope, 2, 2, p);
                path.moveTo(3, 6); path.lineTo(12, 13); path.lineTo(21, 6); c.drawPath(path, p);
            } else if (kind == 7) { c.drawCircle(5, 16, 3, p); c.drawCircle(18, 5, 3, p); c.drawCircle(18, 19, 3, p); c.drawLine(8, 15, 15, 6, p); c.drawLine(8, 17, 15, 19, p); }
            else if (kind == 6) {
                // A 16×12 frame with a stand, and an upright rounded rectangle overlapping its
                // lower right.
                c.drawRoundRect(new RectF(1, 3, 17, 15), 1, 1, p); c.drawLine(5, 19, 13, 19, p); c.drawLine(9, 15, 9, 19, p);
                c.drawRoundRect(new RectF(16, 10, 23, 22), 1, 1, p);
            } else {
                // A bell outline with a clapper arc below it and a short tick above it.
                path.moveTo(5, 17); path.lineTo(7, 14); path.lineTo(7, 9);
                path.cubicTo(7, 3, 17, 3, 17, 9); path.lineTo(17, 14); path.lineTo(19, 17); path.close(); c.drawPath(path, p);
                c.drawArc(new RectF(10, 18, 14, 22), 0, 180, false, p); c.drawLine(12, 2, 12, 4, p);
            }
            c.restore();
        }
    }

    /**
     * Expects a canvas already scaled to 24 units and a paint already set up. It draws a rounded
     * rectangle with inward curves on both sides between y 8 and 16, and the loop adds four 1-unit
     * dashes at x 15 (y = 5, 9, 13, 17).
     */
    static void ticket(Canvas c, Paint p) {
        Path t = new Path(); t.moveTo(4, 2); t.lineTo(20, 2); t.quadTo(22, 2, 22, 4); t.lineTo(22, 8);
        t.cubicTo(17, 8, 17, 16, 22, 16); t.lineTo(22, 20); t.quadTo(22, 22, 20, 22); t.lineTo(4, 22);
        t.quadTo(2, 22, 2, 20); t.lineTo(2, 16); t.cubicTo(7, 16, 7, 8, 2, 8); t.lineTo(2, 4); t.quadTo(2, 2, 4, 2);
        t.close(); c.drawPath(t, p);
        for (int y = 5; y < 21; y += 4) c.drawLine(15, y, 15, y + 1, p);
    }

    /**
     * Icon and label colours are fixed when the item is built, so changing the active state means
     * building the item again. The ripple has null content, so only the 0x25 lime press effect
     * shows, clipped to a 32dp-radius mask.
     */
    static LinearLayout navItem(Context c, int kind, String label, boolean active, View.OnClickListener click) {
        LinearLayout item = new LinearLayout(c); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(dp(c, 60)); item.setPadding(dp(c, 2), dp(c, 9), dp(c, 2), dp(c, 9));
        // The label gets a "вкладка" suffix for screen readers, and the child views are hidden
        // from accessibility, so the item is a single focus stop.
        item.setClickable(true); item.setFocusable(true); item.setSelected(active); item.setContentDescription(label + ", вкладка");
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x25C4F878), surface(Color.TRANSPARENT, dp(c, 32)), null));
        item.addView(new Icon(c, kind, active ? LIME : MUTED), new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        TextView text = new TextView(c); text.setText(label); text.setTextSize(11); text.setTextColor(active ? LIME : MUTED);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setGravity(Gravity.CENTER); text.setPadding(0, dp(c, 4), 0, 0);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); item.setOnClickListener(click); return item;
    }

    static final class AccessButton extends Button {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final boolean showTicket;
        AccessButton(Context c, boolean showTicket) {
            super(c); this.showTicket = showTicket; setAllCaps(false); setBackground(null); setStateListAnimator(null);
            setTextSize(19); setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // The 64dp left padding leaves room for the ticket, which is drawn from 23dp to 55dp.
            setTextColor(Color.rgb(16, 21, 18)); setGravity(Gravity.CENTER); setPadding(dp(c, showTicket ? 64 : 16), dp(c, 6), dp(c, 16), dp(c, 6));
            setMinimumHeight(dp(c, 72));
        }
        @Override protected void onDraw(Canvas canvas) {
            // Skips drawing until the view has a size.
            if (getWidth() < 1 || getHeight() < 1) return;
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), isEnabled() ? Color.rgb(224, 255, 155) : Color.rgb(134, 158, 110),
                isPressed() ? Color.rgb(174, 224, 92) : LIME, Shader.TileMode.CLAMP));
            // A corner radius of half the height makes the ends fully round.
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), getHeight() / 2f, getHeight() / 2f, p); p.setShader(null);
            if (showTicket) {
                // Vertically centres a 32dp box and scales it so 24 units fill it; the 1.9 stroke
                // therefore comes out at about 2.5dp.
                canvas.save(); canvas.translate(dp(getContext(), 23), (getHeight() - dp(getContext(), 32)) / 2f); canvas.scale(dp(getContext(), 32) / 24f, dp(getContext(), 32) / 24f);
                p.setColor(Color.rgb(16, 21, 18)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.9f); p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND); ticket(canvas, p); canvas.restore();
            }
            // The focus ring is inset 4dp on every side.
            if (isFocused()) {
                p.setColor(Color.rgb(49, 71, 27)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(getContext(), 2));
                canvas.drawRoundRect(new RectF(dp(getContext(), 4), dp(getContext(), 4), getWidth() - dp(getContext(), 4), getHeight() - dp(getContext(), 4)),
                    getHeight() / 2f, getHeight() / 2f, p);
            }
            // Called last so the Button's text paints over the custom background; with the
            // background set to null, super draws no background of its own.
            super.onDraw(canvas);
        }
    }
}
