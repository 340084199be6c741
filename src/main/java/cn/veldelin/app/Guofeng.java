/*
 * Draws the interface's decorative visuals on Android canvases and holds its shared color and text
 * constants. The static helpers fibers, cloud and icon paint onto whatever Canvas they are given,
 * scaled by a density factor or a target size. CloudProgress, IconView and SealView call these
 * helpers, or their own drawing code, from onDraw. Material is a Drawable that uses fibers and
 * cloud to paint panel backgrounds whose look is chosen by an integer mode, and feedback builds a
 * touch ripple.
 */
package cn.veldelin.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Palette, wording and procedurally drawn shapes of the Taoist-fantasy interface.
 */
final class Guofeng {
    /**
     * Opaque ARGB colors, each with alpha byte FF, shared by the interface.
     */
    static final int INK = 0xFF383832, ABYSS = 0xFF151A1B, GOLD = 0xFFC0AF83,
            CINNABAR = 0xFFB86C5A, PINE = 0xFF776C50,
            PAPER = 0xFFE5DECE, MUTED = 0xFFAAA79C;
    /**
     * Screen titles and the delete-confirmation prompt, kept as fixed text.
     */
    static final String HOME = "自赎 · 洞府", NEW_TASK = "筑造新功课", EDIT_TASK = "修订功课契文",
            MAKEUP = "补录往日道迹", STATS = "灵台参悟", HISTORY = "修行履历",
            ALBUM = "万道图鉴", SETTINGS = "道途规制", DELETE = "此功一旦抹去，道迹消散，可确认？";
    /**
     * Fixed list of 23 terms in declaration order.
     */
    static final String[] VOCABULARY = new String[]{"证天", "道心", "道途", "道契", "道录", "道果", "功课", "灵台",
            "仙音", "道藏", "符箓", "契书", "参悟", "履历", "图鉴", "凡境", "凡胎", "突破", "讫", "焚尽", "启元", "护命", "护符"};

    /**
     * Scatters short strokes on a grid inside r to suggest paper fibers, with d as the density
     * scale. Rows step 12d and columns 20d, and the loop bounds leave a margin, so a 60d-tall rect
     * gets y < 4, which is four rows. The paint's color and stroke width are left changed for the
     * caller.
     */
    static void fibers(Canvas c, Paint p, RectF r, int color, float d) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(.45f * d);
        for (int y = 0; y < (r.height() - 12 * d) / (12 * d); y++) {
            for (int x = 0; x < (r.width() - 12 * d) / (20 * d); x++) {
                // The seed (0..18) depends only on x and y, so every redraw yields the same
                // pattern and nothing flickers; for example, x=1, y=0 gives 31 % 19 = 12.
                int seed = (x * 31 + y * 53) % 19;
                // The seed shifts each mark right by up to 5.4d so the columns do not line up.
                float px = r.left + 7 * d + x * 20 * d + seed * .3f * d, py = r.top + 7 * d + y * 12 * d;
                // With seed 12, the mark starts 2d lower, runs 4d long (2 + 12 % 5) and tilts by
                // -0.5d, because 12 % 3 is 0.
                c.drawLine(px, py + seed % 5 * d, px + (2 + seed % 5) * d,
                        py + seed % 5 * d + (-1 + seed % 3) * .5f * d, p);
            }
        }
        // Returns the paint to FILL so callers that fill next do not end up stroking.
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds a cloud outline about 24d wide and 14d tall anchored at (x, y), and draws it with the
     * caller's paint as configured, so that paint's style decides between a filled shape and an
     * outline.
     */
    static void cloud(Canvas c, Paint p, float x, float y, float d) {
        Path cl = new Path();
        cl.moveTo(x, y + 10 * d);
        cl.cubicTo(x, y + 2 * d, x + 5 * d, y + 2 * d, x + 7 * d, y + 5 * d);
        cl.cubicTo(x + 9 * d, y - 2 * d, x + 16 * d, y + d, x + 15 * d, y + 6 * d);
        cl.cubicTo(x + 24 * d, y + 4 * d, x + 24 * d, y + 12 * d, x + 16 * d, y + 12 * d);
        cl.lineTo(x + 8 * d, y + 12 * d);
        c.drawPath(cl, p);
    }

    /**
     * Draws icon k (0..7) on a 24-unit design grid scaled to s pixels, with its top-left corner at
     * (x, y), plus a square frame. Any other k leaves the path empty, so only the frame appears.
     * The save/restore pair keeps the translate and scale from leaking into later drawing.
     */
    static void icon(Canvas c, int k, float x, float y, float s, int color) {
        c.save();
        c.translate(x, y);
        // Maps 24 grid units onto s pixels, so the 1.25-unit stroke becomes 2.5 px when s is 48.
        c.scale(s / 24f, s / 24f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(color);
        p.setStrokeWidth(1.25f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path d = new Path();
        switch (k) {
            case 0:
                d.moveTo(3, 12);
                d.lineTo(12, 5);
                d.lineTo(21, 12);
                d.moveTo(6, 11);
                d.lineTo(6, 21);
                d.lineTo(18, 21);
                d.lineTo(18, 11);
                d.moveTo(10, 21);
                d.lineTo(10, 15);
                d.lineTo(14, 15);
                d.lineTo(14, 21);
                d.moveTo(2, 6);
                d.cubicTo(0, 2, 7, 1, 8, 4);
                d.cubicTo(12, 0, 15, 4, 13, 6);
                break;
            case 1:
                // Ovals, rects and circles are drawn straight onto the canvas with the same stroke
                // paint rather than added to the path.
                c.drawOval(3, 3, 7, 8, p);
                c.drawOval(17, 17, 21, 22, p);
                d.moveTo(5, 3);
                d.lineTo(19, 3);
                d.lineTo(19, 19);
                d.moveTo(5, 8);
                d.lineTo(5, 21);
                d.lineTo(19, 21);
                d.moveTo(9, 8);
                d.lineTo(15, 8);
                d.moveTo(9, 12);
                d.lineTo(15, 12);
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    // Four vertical bars, each 3 units wide, at x = 4, 8, 12 and 16.
                    c.drawRoundRect(4 + i * 4, 3, 7 + i * 4, 21, 1, 1, p);
                }
                d.moveTo(2, 8);
                d.lineTo(22, 8);
                d.moveTo(2, 16);
                d.lineTo(22, 16);
                break;
            case 3:
                c.drawOval(4, 11, 20, 16, p);
                d.moveTo(5, 13);
                d.lineTo(7, 20);
                d.lineTo(17, 20);
                d.lineTo(19, 13);
                d.moveTo(8, 20);
                d.lineTo(7, 23);
                d.moveTo(16, 20);
                d.lineTo(17, 23);
                d.moveTo(10, 10);
                d.cubicTo(4, 5, 15, 5, 10, 1);
                d.moveTo(15, 10);
                d.cubicTo(10, 6, 19, 5, 15, 2);
                break;
            case 4:
                c.drawCircle(12, 12, 9, p);
                c.drawCircle(12, 12, 5, p);
                d.moveTo(12, 1);
                d.lineTo(12, 5);
                d.moveTo(12, 19);
                d.lineTo(12, 23);
                d.moveTo(1, 12);
                d.lineTo(5, 12);
                d.moveTo(19, 12);
                d.lineTo(23, 12);
                d.moveTo(8, 8);
                d.lineTo(16, 16);
                d.moveTo(8, 16);
                d.lineTo(16, 8);
                break;
            case 5:
                d.moveTo(7, 5);
                d.lineTo(5, 10);
                d.lineTo(5, 19);
                d.moveTo(10, 5);
                d.lineTo(10, 19);
                d.moveTo(13, 5);
                d.lineTo(18, 5);
                d.lineTo(15, 9);
                d.lineTo(19, 12);
                d.lineTo(13, 16);
                d.moveTo(18, 15);
                d.lineTo(13, 20);
                break;
            case 6:
                d.moveTo(6, 5);
                d.lineTo(6, 12);
                d.moveTo(3, 8);
                d.lineTo(10, 8);
                d.moveTo(15, 5);
                d.lineTo(15, 12);
                d.moveTo(12, 8);
                d.lineTo(20, 8);
                d.moveTo(12, 12);
                d.lineTo(12, 17);
                d.moveTo(7, 15);
                d.lineTo(5, 20);
                d.moveTo(12, 16);
                d.lineTo(9, 20);
                d.moveTo(16, 15);
                d.lineTo(19, 20);
                break;
            case 7:
                d.moveTo(4, 6);
                d.lineTo(17, 6);
                d.lineTo(17, 18);
                d.lineTo(4, 18);
                d.moveTo(8, 10);
                d.lineTo(13, 10);
                d.lineTo(13, 14);
                d.lineTo(8, 14);
                d.moveTo(19, 10);
                d.lineTo(22, 12);
                d.lineTo(19, 14);
                break;
            default:
                break;
        }
        // The path holds whatever the chosen case added; the canvas shapes were already drawn
        // inside the switch.
        c.drawPath(d, p);
        // The frame uses a thinner stroke and is inset 1 unit from every edge of the grid.
        p.setStrokeWidth(.65f);
        c.drawRoundRect(1, 1, 23, 23, 2, 2, p);
        c.restore();
    }

    /**
     * A pill-shaped bar filled to ratio with a gold gradient and drifting clouds. It redraws
     * itself every 100 ms while playing and shown.
     */
    static final class CloudProgress extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float ratio;
        /**
         * Clearing this ends the redraw loop at the next onDraw.
         */
        boolean playing = true;

        CloudProgress(Context context, int cycle, int total) {
            super(context);
            // Ratio is clamped to 0..1, and the divisor is at least 1 to avoid dividing by zero:
            // cycle 3 of 12 gives 0.25, while cycle 3 of 0 gives 3, which is clamped to 1.
            ratio = Math.max(0, Math.min(1, cycle / (float) Math.max(1, total)));
            setContentDescription("突破进度 " + Math.round(ratio * 100f) + "% ");
        }

        @Override
        protected void onDraw(Canvas c) {
            float h = getHeight(), w = getWidth(), d = getResources().getDisplayMetrics().density;
            p.setShader(null);
            p.setColor(0xFF363A36);
            // A corner radius of h/2 makes the track fully rounded at both ends.
            c.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
            if (ratio > 0) {
                c.save();
                // Clipping the full-width pill, instead of drawing a shorter one, gives the fill a
                // straight cut edge while keeping the rounded left end.
                c.clipRect(0, 0, w * ratio, h);
                // The gradient spans the whole width w, so each x keeps the same color whatever
                // the ratio.
                p.setShader(new LinearGradient(0, 0, w, 0, 0xFFC59936, 0xFFFFD76A, Shader.TileMode.CLAMP));
                c.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
                p.setShader(null);
                p.setColor(0x55E7DCB8);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(d * .5f);
                // Offset t goes from 0 to 30d once every 8 seconds, driven by uptime, so the drift
                // continues smoothly across redraws.
                float t = (SystemClock.uptimeMillis() % 8000) / 8000f * 30 * d;
                // Starting at -30d + t brings a cloud in from the left edge, and the 30d step
                // equals t's range, so the pattern loops without a jump.
                for (float x = -30 * d + t; x < w; x += 30 * d) {
                    cloud(c, p, x, -2 * d, d * .50f);
                }
                p.setStyle(Paint.Style.FILL);
                c.restore();
            }
            // The isShown check stops the loop while the view is hidden; the 100 ms delay gives
            // about ten frames per second.
            if (playing && isShown()) {
                postInvalidateDelayed(100);
            }
        }
    }

    /**
     * Centers a 24dp icon in the view; when selected, a soft round glow is drawn under it first.
     */
    static final class IconView extends View {
        final int kind, color;
        final boolean selected;

        IconView(Context context, int kind, int color, boolean selected) {
            super(context);
            this.kind = kind;
            this.color = color;
            this.selected = selected;
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            float d = getResources().getDisplayMetrics().density, s = 24 * d;
            if (selected) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Both gradient stops share one RGB value and differ only in alpha, so the glow
                // fades to transparent at a 21dp radius.
                p.setShader(new RadialGradient(getWidth() / 2f, getHeight() / 2f, 21 * d, new int[]{0x44D2BE86, 0x00D2BE86},
                        null, Shader.TileMode.CLAMP));
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, 21 * d, p);
            }
            icon(c, kind, (getWidth() - s) / 2f, (getHeight() - s) / 2f, s, color);
        }
    }

    /** A slightly rotated square seal stamp showing its label. */
    static final class SealView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String label;
        final int color;

        SealView(Context context, String label, int color) {
            super(context);
            this.label = label;
            this.color = color;
            setContentDescription(label);
            // On hardware-accelerated canvases of earlier Android versions, shadow layers on
            // shapes render only in software, so this view uses a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The seal's side is 82% of the smaller dimension, centered: in a 100×80 view, d =
            // 65.6, x = 17.2 and y = 7.2.
            float d = Math.min(getWidth(), getHeight()) * .82f, x = (getWidth() - d) / 2f,
                    y = (getHeight() - d) / 2f;
            c.save();
            // Tilts everything by -5 degrees around the view's center; the restore at the end
            // undoes this.
            c.rotate(-5f, getWidth() / 2f, getHeight() / 2f);
            p.setColor(color);
            p.setShadowLayer(d * .035f, 0, d * .035f, 0xB0000000);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(d * .045f);
            c.drawRect(x, y, x + d, y + d, p);
            p.setStrokeWidth(d * .021f);
            c.drawRect(x + d * .09f, y + d * .09f, x + d * .91f, y + d * .91f, p);
            p.setStyle(Paint.Style.FILL);
            // Uses the activity's body font when hosted by MainActivity, and serif otherwise.
            p.setTypeface(getContext() instanceof MainActivity ? ((MainActivity) getContext()).bodyFont() : Typeface.SERIF);
            p.setTextSize(d * .31f);
            p.setTextAlign(Paint.Align.CENTER);
            // A label of four or more characters places its first four in a 2×2 grid and ignores
            // the rest. A single character is drawn large, and two or three characters share one
            // line.
            if (label.length() >= 4) {
                c.drawText(label.substring(0, 1), x + d * .32f, y + d * .44f, p);
                c.drawText(label.substring(1, 2), x + d * .69f, y + d * .44f, p);
                c.drawText(label.substring(2, 3), x + d * .32f, y + d * .81f, p);
                c.drawText(label.substring(3, 4), x + d * .69f, y + d * .81f, p);
            } else {
                p.setTextSize(d * (label.length() == 1 ? .68f : .35f));
                c.drawText(label, x + d * .5f, y + d * (label.length() == 1 ? .75f : .62f), p);
            }
            // The shadow is cleared so the faint scratch lines are drawn without one.
            p.clearShadowLayer();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(d * .012f);
            p.setColor(0x666A493E);
            // Five short slanted scratches along the top edge, starting at 0.14d and spaced 0.15d
            // apart.
            for (int i = 0; i < 5; i++) {
                float o = i * .15f;
                c.drawLine(x + d * (o + .14f), y + d * .05f, x + d * (o + .16f), y + d * .14f, p);
            }
            p.setStyle(Paint.Style.FILL);
            c.restore();
        }
    }

    /**
     * A panel background whose look depends on mode. Mode 4 floods the canvas with ABYSS plus
     * fibers, modes 5 and above draw a translucent card, and every other value draws a filled
     * rounded panel with a border and decoration.
     */
    static class Material extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int mode;
        /**
         * Alpha stored by setAlpha; draw reads it only on the last path, the one past both early
         * returns.
         */
        int opacity = 255;

        Material(int mode) {
            this.mode = mode;
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            // Canvas density in dpi divided by 160 gives the dp scale (480 dpi gives 3); a density
            // of zero or less falls back to 1.
            float d = c.getDensity() <= 0 ? 1 : c.getDensity() / 160f;
            RectF r = new RectF(b);
            // Insetting by one dp keeps strokes inside the bounds.
            r.inset(d, d);
            // Mode 3 uses a 6dp corner radius; all others use 12dp.
            float radius = mode == 3 ? d * 6 : d * 12;
            if (mode == 4) {
                // drawColor fills the whole clip, not just the bounds.
                c.drawColor(ABYSS);
                fibers(c, p, r, 0x09E5DECE, d);
                return;
            }
            if (mode >= 5) {
                p.setStyle(Paint.Style.FILL);
                p.setShader(null);
                // Mode 5 and mode 7 each get their own fill; all other modes of 6 or more share
                // the third color.
                p.setColor(mode == 5 ? 0x442B2F2C : mode == 7 ? 0x653C3A31 : 0x3C292D2B);
                c.drawRoundRect(r, d * 8, d * 8, p);
                fibers(c, p, r, 0x09E5DECE, d);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(d * .65f);
                p.setColor(mode == 7 ? 0x487D7357 : 0x20787365);
                // Mode 5 gets only top and bottom hairlines, pulled in 14dp at each end; higher
                // modes get a full outline.
                if (mode == 5) {
                    c.drawLine(r.left + d * 14, r.top, r.right - d * 14, r.top, p);
                    c.drawLine(r.left + d * 14, r.bottom, r.right - d * 14, r.bottom, p);
                } else {
                    c.drawRoundRect(r, d * 8, d * 8, p);
                }
                p.setStyle(Paint.Style.FILL);
                return;
            }
            p.setStyle(Paint.Style.FILL);
            p.setAlpha(opacity);
            p.setShader(null);
            if (mode == 1) {
                // Vertical gradient running from r's top to its bottom.
                p.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xCA4A473C, 0xCE2A2C29, Shader.TileMode.CLAMP));
            } else {
                p.setColor(mode == 2 ? 0xFF303530 : mode == 3 ? 0xF1212523 : 0xD02C302D);
            }
            c.drawRoundRect(r, radius, radius, p);
            p.setShader(null);
            // Mode 2 gets stronger fibers than the other modes on this path.
            fibers(c, p, r, mode == 2 ? 0x16E5DECE : 0x11E5DECE, d);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(d * .8f);
            p.setColor(mode == 2 ? 0x66736C5A : 0x387F7A65);
            c.drawRoundRect(r, radius, radius, p);
            // Modes other than 2 get faint ruled lines every 13dp, starting 10dp down, each
            // sloping 0.8dp across.
            if (mode != 2) {
                p.setColor(mode == 1 ? 0x18C0AF83 : 0x0BE5DECE);
                p.setStrokeWidth(d * .6f);
                for (float yy = r.top + 10 * d; yy < r.bottom; yy += 13 * d) {
                    c.drawLine(r.left + 9 * d, yy, r.right - 9 * d, yy + d * .8f, p);
                }
                if (mode == 3) {
                    p.setColor(0x287C796A);
                    for (float xx = r.left + 12 * d; xx < r.right; xx += 16 * d) {
                        c.drawLine(xx, r.top + 4 * d, xx, r.bottom - 4 * d, p);
                    }
                } else {
                    p.setColor(0x386C7167);
                    cloud(c, p, r.left + 9 * d, r.top + 9 * d, d);
                    c.save();
                    c.rotate(180, r.centerX(), r.centerY());
                    cloud(c, p, r.left + 9 * d, r.top + 9 * d, d);
                    c.restore();
                }
            }
            p.setStyle(Paint.Style.FILL);
            // Restores full alpha so the shared paint does not carry opacity into the next draw.
            p.setAlpha(255);
        }

        @Override
        public void setAlpha(int a) {
            opacity = a;
            // Requests a redraw so the new alpha takes effect.
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter f) {
            p.setColorFilter(f);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the fills use partly transparent colors.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A ripple with no content layer; the opaque white mask is not itself drawn, and only its
     * alpha limits the ripple to the drawable's bounds.
     */
    static Drawable feedback() {
        return new RippleDrawable(ColorStateList.valueOf(0x386D6655), null, new ColorDrawable(0xFFFFFFFF));
    }
}
