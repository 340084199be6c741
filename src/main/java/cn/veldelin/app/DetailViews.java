/*
 * Provides two custom views for detail screens. MonthPreview works out every day's check-in mark
 * once when constructed, comparing against today's date, then on each draw lays the month out as a
 * seven-column grid using the slot helpers, tinting and decorating each date by its mark.
 * GoldSweep is a decorative overlay that animates a soft gold band across itself once and then
 * stops drawing.
 */
package cn.veldelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONException;

final class DetailViews {
    static final class MonthPreview extends View {
        final YearMonth month;
        final int[] marks;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        MonthPreview(Context context, Store store, YearMonth month)
                throws JSONException {
            super(context);
            this.month = month;
            // Indexed by day minus one; each entry holds the calendarMark result for that date.
            marks = new int[month.lengthOfMonth()];
            for (int day = 0; day < marks.length; day++) {
                marks[day] = Presentation.calendarMark(store, month.atDay(day + 1), LocalDate.now());
            }
            if (context instanceof MainActivity activity) {
                paint.setTypeface(activity.bodyFont());
            }
            setContentDescription(month + " 月历，黄色为签到，乘号为漏签，横线为补签");
        }

        @Override
        protected void onMeasure(int width, int height) {
            float density = getResources().getDisplayMetrics().density;
            // Row count is the slot count over seven; a 35-slot month gives 5 rows and a desired
            // height of 34 + 5 × 40 = 234 dp.
            int rows = Presentation.calendarSlots(month) / 7;
            int desired = Math.round((34 + rows * 40) * density);
            // Width always takes the size offered by the parent, while height respects the
            // parent's limits on the desired value.
            setMeasuredDimension(MeasureSpec.getSize(width),
                    resolveSize(desired, height));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            // Text sizes use scaledDensity so they follow the user's font scale, while layout
            // spacing uses plain density.
            float scale = getResources().getDisplayMetrics().scaledDensity;
            float cellWidth = getWidth() / 7f;
            float top = 34 * density;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(16 * scale);
            paint.setColor(Guofeng.PAPER);
            canvas.drawText(month.getYear() + " 年 "
                    + month.getMonthValue() + " 月", getWidth() / 2f, 23 * density, paint);
            for (int slot = 0; slot < Presentation.calendarSlots(month); slot++) {
                int day = Presentation.calendarDay(month, slot);
                // Slots mapped to day 0 are padding before or after the month and stay empty.
                if (day == 0) continue;
                int mark = marks[day - 1];
                float centerX = (slot % 7 + 0.5f) * cellWidth;
                // Integer division gives the row; slot 9 sits in column 2 (centre at 2.5 cell
                // widths) and row 1, 40 dp below the header.
                float cellTop = top + slot / 7 * 40 * density;
                paint.setTextSize(15 * scale);
                // The checked block is drawn before its date so the number
                // remains legible against the gold field.
                if (mark == 1) {
                    paint.setColor(Guofeng.GOLD);
                    // The block is capped at 17 dp half-width so it stays compact in wide cells.
                    float radius = Math.min(cellWidth * .37f, 17 * density);
                    canvas.drawRoundRect(centerX - radius, cellTop + 2 * density,
                            centerX + radius, cellTop + 31 * density,
                            3 * density, 3 * density, paint);
                }
                // Ink on the gold block, a fixed translucent grey for mark 0, paper for all other
                // marks.
                paint.setColor(mark == 1
                        ? Guofeng.INK : mark == 0 ? 0x888C9289 : Guofeng.PAPER);
                canvas.drawText(String.valueOf(day), centerX, cellTop + 21 * density, paint);
                if (mark == 2 || mark == 3) {
                    // 3 marks a missed day (×), 2 a patched one (−).
                    paint.setTextSize(17 * scale);
                    paint.setColor(mark == 3 ? Guofeng.CINNABAR : Guofeng.GOLD);
                    canvas.drawText(mark == 3 ? "×" : "−", centerX,
                            cellTop + 38 * density, paint);
                }
            }
        }
    }

    /** Short non-looping gold sweep across the view. */
    static final class GoldSweep extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Timing starts when the view is constructed, not when it is first drawn.
         */
        final long start = SystemClock.uptimeMillis();

        GoldSweep(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Progress runs from 0 to 1 over 650 ms; once past 1 nothing is drawn and no further
            // frames are requested.
            float progress = (SystemClock.uptimeMillis() - start) / 650f;
            if (progress > 1) return;
            // The band centre moves from a quarter width left of the view to a quarter width right
            // of it, so the 80-pixel band can enter and leave the edges.
            float x = (progress * 1.5f - .25f) * getWidth();
            paint.setShader(new LinearGradient(x - 40, 0,
                    x + 40, 0,
                    new int[]{0x00C0AF83, 0x38C0AF83, 0x00C0AF83},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            // Requests the next frame so the sweep keeps moving until the early return ends it.
            postInvalidateOnAnimation();
        }
    }
}
