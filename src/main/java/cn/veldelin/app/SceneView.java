/*
 * Draws an animated scene: either a five-second entrance animation that ends by posting a
 * completion callback, or a chapter scene where pressing the character charges a qi meter stored
 * in the activity's preferences. Scene art is drawn in a fixed design space, 1500 wide and 844 or
 * 944 tall, which onDraw maps to the view with scale and offset; touch handling inverts that
 * mapping to hit-test the hero. The plaque, meter, labels and banner use screen pixels. Every
 * millisecond timestamp (burstAt, qiVisibleUntil, blessingAt, qiFloats) is measured on one clock
 * counted from origin and frozen by setRunning, so they stay comparable across pauses. onDraw
 * reschedules itself while running, shown and unfinished, and drives the repeated gathering during
 * a long press.
 */
package cn.veldelin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

final class SceneView extends View {
    /**
     * Seconds on the view clock, updated only in onDraw while running; code multiplies it by 1000
     * to compare with the millisecond timestamps.
     */
    double elapsed;
    final ArtAssets art;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * index picks the character bitmap and the meter capacity; cards is the number printed on the
     * plaque, drawn in cinnabar when it is 0.
     */
    final int index, cards;
    /**
     * Meter capacity, set once in the constructor; it is the denominator of the meter's fill
     * fraction and the value at which gatherQi starts the blessing.
     */
    int qiCap;
    final boolean entrance;
    /**
     * completed is posted once when the entrance reaches 5.4 s; token runs when a press lands
     * inside plaqueHit.
     */
    final Runnable completed, token;
    /**
     * serene adds ambient glows, and fullscreenBackdrop skips the room painting in chapter scenes.
     * holding is true from an ACTION_DOWN on the hero until ACTION_UP or ACTION_CANCEL, a pause or
     * a detach.
     */
    boolean finished, serene, fullscreenBackdrop, holding;
    /**
     * The default absorptionRealm of -1 gives absorptionRadius its base width of 430, since
     * min(60, -1 + 1) is 0.
     */
    int qi, absorptionRealm = -1;
    /**
     * Millisecond time on the view clock of the last gather, used to space hold-driven gathers 700
     * ms apart.
     */
    long lastEmission;
    /**
     * hero is in design coordinates; plaqueHit is in screen pixels and is reset by every
     * drawPlaque, so before the first draw it is empty and matches no touch.
     */
    final RectF hero, plaqueHit = new RectF();
    // Time of the last burst in ms since origin; drives the absorption effect.
    long burstAt = -10000, pausedAt, origin = SystemClock.uptimeMillis();
    boolean running = true;
    /**
     * Starting far in the past makes the meter's fade already complete at time zero, so the meter
     * starts hidden.
     */
    long qiVisibleUntil = -100000, blessingAt = -100000;
    String blessing = "";
    /**
     * Start times of the floating gain labels: gatherQi keeps at most the five newest, and drawQi
     * drops each one 1500 ms after it starts.
     */
    final ArrayList<Long> qiFloats = new ArrayList<>();
    /**
     * Left by the last onDraw and reused by onTouchEvent and drawQi; before the first draw they
     * are scale 1 and offset 0.
     */
    float scale = 1f, offsetX, offsetY;
    private static final float BASE_W = 1500f, DESIGN_H = 844f, ENTRANCE_H = 944f;

    SceneView(Context context, ArtAssets art, int index, int cards, boolean entrance,
        Runnable completed, Runnable token) {
        super(context);
        // The cast below requires a MainActivity context. The stored charge is clamped to
        // 0..qiCap; for example, cap 10 and a stored 14 give 10, and a chapter scene writes the
        // clamped value back, while the entrance leaves storage untouched.
        qiCap = qiThreshold(index);
        MainActivity activity = (MainActivity) context;
        qi = Math.max(0, Math.min(qiCap, activity.getPreferences(Context.MODE_PRIVATE)
            .getInt("qi-charge", 0)));
        if (!entrance && qi != activity.getPreferences(Context.MODE_PRIVATE).getInt("qi-charge", 0)) {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("qi-charge", qi).apply();
        }
        this.art = art;
        this.index = index;
        this.cards = cards;
        this.entrance = entrance;
        this.completed = completed;
        this.token = token;
        // Both boxes are centred near x 750 of the 1500-wide design; the entrance box is 470
        // square, the chapter box 355 square.
        hero = entrance ? new RectF(515, 230, 985, 700) : new RectF(555, 268, 910, 623);
        setContentDescription(entrance ? "凝神入定，五秒开场动画" :
            "洞府角色，点击或长按吸收元气；右下方护命符箓");
        setFocusable(true);
        // Use the app's body font for all text drawn by this view.
        if (context instanceof MainActivity) paint.setTypeface(((MainActivity) context).bodyFont());
    }

    // Qi needed to fill the meter for the given realm index (clamped to 0..19).
    static int qiThreshold(int realm) {
        // LIMITS is read as triples per realm, taking the third entry; realm 25 clamps to 19 and
        // reads entry 19 * 3 + 2 = 59.
        return Store.LIMITS[Math.max(0, Math.min(19, realm)) * 3 + 2];
    }

    // Visible opacity of the charge meter: full while holding, then fading
    // out over 450 ms once qiVisibleUntil has passed.
    float qiBarAlpha() {
        return holding ? 1f : (float) Math.max(0,
            Math.min(1, (qiVisibleUntil - elapsed * 1000) / 450));
    }
    /**
     * Same preference file the constructor reads the stored charge from.
     */
    SharedPreferences qiPrefs() {
        return ((MainActivity) getContext()).getPreferences(Context.MODE_PRIVATE);
    }
    long blessingDuration() {
        // 3800 ms plus 160 ms per code point, so a 20 code point text lasts 7000 ms; counting code
        // points makes a surrogate pair count once.
        return 3800 + blessing.codePointCount(0, blessing.length()) * 160L;
    }
    boolean blessingActive(long ms) {
        // Active over the half-open window from blessingAt to blessingAt plus the duration, and
        // never for empty text.
        return !blessing.isEmpty() && ms >= blessingAt && ms - blessingAt < blessingDuration();
    }
    void stopHolding() {
        holding = false;
        // Lets the parent intercept touches again, undoing the block set on ACTION_DOWN.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    // Adds one qi (wrapping back to 1 after a full meter), shows the meter and
    // a floating label, and starts the blessing once the meter is full.
    void gatherQi() {
        burst();
        // With a cap of 5, a charge of 4 becomes 5 and triggers the blessing below, and the next
        // gather wraps it to 1.
        qi = qi < qiCap ? qi + 1 : 1;
        qiPrefs().edit().putInt("qi-charge", qi).apply();
        // While paused the frozen pausedAt is used, so the timestamp agrees with the stopped
        // elapsed value.
        long now = (running ? SystemClock.uptimeMillis() : pausedAt) - origin;
        qiVisibleUntil = now + 2000;
        qiFloats.add(now);
        while (qiFloats.size() > 5) qiFloats.remove(0);
        // A new blessing starts only when the meter reaches its cap and none is showing, so a wrap
        // back to the cap during a blessing does not restart the typing. The text comes from the
        // "qi-words" preference with a built-in default.
        if (qi == qiCap && !blessingActive(now)) {
            blessingAt = now;
            blessing = qiPrefs().getString("qi-words", "道阻且长，行则将至；一日寸功，终证大道。");
        }
        invalidate();
    }

    // Pausing freezes the clock; resuming shifts origin by the paused time.
    void setRunning(boolean running) {
        // Without this guard a second pause would overwrite pausedAt and a second resume would
        // shift origin twice.
        if (this.running == running) return;
        this.running = running;
        if (!running) {
            pausedAt = SystemClock.uptimeMillis();
            stopHolding();
            // Hides the meter at once instead of leaving it to fade on a frozen clock.
            qiVisibleUntil = -100000;
        } else {
            // A 3000 ms pause moves origin forward by 3000, so elapsed continues from where it
            // stopped.
            origin += SystemClock.uptimeMillis() - pausedAt;
            invalidate();
        }
    }

    // Ends a long press once the view leaves the window.
    @Override protected void onDetachedFromWindow() {
        stopHolding();
        super.onDetachedFromWindow();
    }

    void burst() {
        // Uses the same clock as elapsed so onDraw can compute the burst's progress.
        burstAt = (running ? SystemClock.uptimeMillis() : pausedAt) - origin;
        invalidate();
    }

    void background(Canvas canvas, float width, float height) {
        // Cover scaling centred on the design area: a 1000x500 room in 1500x844 takes max(1.5,
        // 1.688) = 1.688, giving 1688x844 starting at x -94.
        float fill = Math.max(width / art.room.getWidth(), height / art.room.getHeight());
        float imageWidth = art.room.getWidth() * fill, imageHeight = art.room.getHeight() * fill;
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        canvas.drawBitmap(art.room, null,
            new RectF((width - imageWidth) / 2f, (height - imageHeight) / 2f,
                (width + imageWidth) / 2f, (height + imageHeight) / 2f), paint);
    }

    // Vector talisman badge in the bottom-right corner showing the number of
    // earned cards; its touch area is stored in plaqueHit.
    void drawPlaque(Canvas canvas, float density) {
        // Sizes are in dp; the touch area extends the band by 10 dp left, 12 dp right and 8 dp
        // above and below.
        float width = 30f * density, height = 63f * density;
        float left = getWidth() - width - 20f * density;
        float top = getHeight() - height - 14f * density;
        plaqueHit.set(left - 10f * density, top - 8f * density,
            left + width + 12f * density, top + height + 8f * density);
        // This outer save is restored last, undoing the translate before the count badge is drawn
        // in view coordinates.
        canvas.save();
        canvas.translate(left, top);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.clearShadowLayer();

        // Uneven paper outline in local pixels, used both as the fill and as the clip for the
        // grain lines.
        Path band = new Path();
        band.moveTo(0, 2f * density);
        band.lineTo(width * .26f, 0);
        band.lineTo(width * .74f, 1f * density);
        band.lineTo(width, 3f * density);
        band.lineTo(width - 1f * density, height * .45f);
        band.lineTo(width, height - 5f * density);
        band.lineTo(width * .80f, height - 3f * density);
        band.lineTo(width * .63f, height - 5f * density);
        band.lineTo(width * .47f, height);
        band.lineTo(width * .25f, height - 3f * density);
        band.lineTo(1f * density, height - 2f * density);
        band.lineTo(2f * density, height * .53f);
        band.close();
        paint.setColor(0xFFDDC589);
        canvas.drawPath(band, paint);

        canvas.save();
        // Clipping keeps the grain lines inside the paper outline.
        canvas.clipPath(band);
        paint.setStrokeWidth(.4f * density);
        for (int step = 0; step < 16; step++) {
            paint.setColor(step % 2 == 0 ? 0x18725024 : 0x20FFF2C8);
            float y = (5 + step * 5.3f) * density;
            canvas.drawLine(2f * density, y, width - 2f * density, y + 1.5f * density, paint);
        }
        paint.setColor(0x227B542A);
        canvas.drawLine(3f * density, 39f * density, width - 2f * density, 40f * density, paint);
        canvas.restore();

        canvas.save();
        // The glyph strokes below are authored on a 43x90 grid and scaled to the band's size.
        canvas.scale(width / 43f, height / 90f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF943B30);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(1.65f);
        Path pattern = new Path();
        pattern.moveTo(10, 14); pattern.cubicTo(5, 7, 15, 7, 15, 17);
        pattern.moveTo(21, 15); pattern.cubicTo(16, 3, 28, 3, 25, 16);
        pattern.moveTo(31, 16); pattern.cubicTo(27, 7, 38, 8, 34, 17);
        pattern.moveTo(8, 20); pattern.lineTo(34, 18);
        pattern.moveTo(12, 24); pattern.lineTo(30, 23); pattern.lineTo(27, 30); pattern.lineTo(16, 30); pattern.lineTo(14, 36); pattern.lineTo(32, 33);
        pattern.moveTo(23, 19); pattern.cubicTo(18, 34, 27, 39, 20, 49); pattern.lineTo(13, 55); pattern.lineTo(30, 51);
        pattern.moveTo(9, 40); pattern.lineTo(33, 38); pattern.moveTo(11, 45); pattern.lineTo(32, 43);
        pattern.moveTo(23, 47); pattern.lineTo(24, 63); pattern.lineTo(17, 71);
        pattern.moveTo(16, 58); pattern.lineTo(9, 64); pattern.lineTo(15, 63);
        pattern.moveTo(29, 57); pattern.lineTo(35, 65); pattern.lineTo(28, 63);
        canvas.drawPath(pattern, paint);
        paint.setStrokeWidth(.9f);
        canvas.drawRect(16, 74, 28, 85, paint);
        canvas.drawRect(18, 76, 26, 83, paint);
        canvas.drawLine(22, 76, 22, 83, paint);
        canvas.drawLine(18, 79, 26, 79, paint);
        canvas.drawLine(19, 81, 24, 81, paint);
        // Puts the cap back to BUTT for later strokes; the join stays ROUND.
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.restore();
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xDD18211E);
        // Dark disc straddling the band's bottom-right corner, with the count centred on it.
        canvas.drawCircle(left + width + 2f * density, top + height - 2f * density,
            11f * density, paint);
        paint.setColor(cards == 0 ? Guofeng.CINNABAR : Guofeng.PAPER);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15f * density);
        canvas.drawText(String.valueOf(cards), left + width + 2f * density,
            top + height + 3f * density, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Time only advances while running; setRunning shifts origin over pauses.
        if (running) elapsed = (now - origin) / 1000.0;
        float design = entrance ? ENTRANCE_H : DESIGN_H;
        // The entrance fits the whole 1500x944 design in the view; chapter scenes fill the view
        // and crop. A 1080x2400 chapter view gets max(0.72, 2.844) = 2.844 and offsetX (1080 -
        // 4266) / 2 = -1593.
        scale = entrance ? Math.min(getWidth() / BASE_W, getHeight() / design) :
            Math.max(getWidth() / BASE_W, getHeight() / design);
        offsetX = (getWidth() - BASE_W * scale) / 2f;
        offsetY = (getHeight() - design * scale) / 2f;
        // With a fullscreen backdrop behind the view, chapter scenes leave
        // the background unpainted; the entrance always paints it.
        if (entrance || !fullscreenBackdrop) canvas.drawColor(Guofeng.ABYSS);
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        if (entrance || !fullscreenBackdrop) background(canvas, BASE_W, design);

        if (entrance) {
            // Drifting mist bands and a growing central glow.
            for (int index = 0; index < 12; index++) {
                // Each band swings 110 units on a sine with period 6, 8 or 10 seconds and sits in
                // one of five columns 340 apart.
                float x = (float) Math.sin(elapsed / (3 + index % 3) * Math.PI) * 110 + index % 5 * 340 - 350;
                float y = 160 + index * 65;
                paint.setShader(new RadialGradient(x + 350, y, 430, new int[] {0xA0ECFFF8, 0x00ECFFF8}, null, Shader.TileMode.CLAMP));
                canvas.drawOval(x, y - 70, x + 850, y + 100, paint);
            }
            paint.setShader(null);
            // Radius grows by 200 design units per second from 200.
            float pulse = (float) (200 + elapsed * 200);
            paint.setShader(new RadialGradient(750, 450, Math.max(1, pulse), new int[] {0xB0F5FFF0, 0x00F5FFF0}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(750, 450, pulse, paint);
            paint.setShader(null);
        }

        // Gentle vertical bob of the hero.
        float bob = (float) Math.sin(elapsed * Math.PI / (entrance ? 1.6 : 2)) *
            (entrance ? 8 : 3);
        paint.setColor(0x382A4038);
        // Faint shadow ellipse under the chapter character.
        if (!entrance) canvas.drawOval(665, 589, 807, 607, paint);
        RectF heroBox = new RectF(hero);
        heroBox.offset(0, bob);
        // Fit the character bitmap inside the hero box, keeping its aspect ratio.
        Bitmap character = art.character(index);
        // A 600x900 bitmap in the 355 box scales by min(0.59, 0.39) = 0.39, drawn about 237x355
        // and centred.
        float heroScale = Math.min(heroBox.width() / character.getWidth(),
            heroBox.height() / character.getHeight());
        float drawWidth = character.getWidth() * heroScale;
        float drawHeight = character.getHeight() * heroScale;
        RectF destination = new RectF(
            heroBox.centerX() - drawWidth / 2f,
            heroBox.centerY() - drawHeight / 2f,
            heroBox.centerX() + drawWidth / 2f,
            heroBox.centerY() + drawHeight / 2f);
        if (!entrance) {
            // Slightly desaturate the character in chapter scenes.
            ColorMatrix blend = new ColorMatrix();
            blend.setSaturation(.65f);
            paint.setColorFilter(new ColorMatrixColorFilter(blend));
        }
        // The entrance character fades in over the first 0.8 s; chapter characters stay at alpha
        // 215.
        paint.setAlpha(entrance ? (int) (255 * Math.min(1, elapsed / .8)) : 215);
        canvas.drawBitmap(character, null, destination, paint);
        paint.setAlpha(255);
        paint.setColorFilter(null);

        // Eight streaks converge on the chest between 0.25 s and 4.9 s.
        if (entrance && elapsed > .25 && elapsed < 4.9) {
            float cx = hero.centerX(), chest = hero.top + hero.height() * .51f;
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4 + .18;
                // Each streak loops every 1/0.55, about 1.8 s, travelling from 325 units out to
                // the centre; offsets of 0.125 stagger them, and alpha peaks at 170 mid-flight.
                float phase = (float) ((elapsed * .55 + index * .125) % 1);
                float distance = (1f - phase) * 325;
                float x = cx + (float) Math.cos(angle) * distance;
                float y = chest + (float) Math.sin(angle) * distance * .72f;
                int alpha = (int) (Math.sin(phase * Math.PI) * 170);
                paint.setShader(new LinearGradient(x + (float) Math.cos(angle) * 62,
                    y + (float) Math.sin(angle) * 44, x, y,
                    new int[] {0x00C0AF83, alpha << 24 | 0xd9c99a}, null, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(3);
                canvas.drawLine(x + (float) Math.cos(angle) * 62, y + (float) Math.sin(angle) * 44,
                    x, y, paint);
                paint.setShader(null);
                paint.setColor(alpha << 24 | 0xe5dece);
                canvas.drawCircle(x, y, 6, paint);
            }
            paint.setAlpha(255);
        }

        if (serene && !entrance) {
            // Soft ambient glows while the scene is serene.
            float glow = (float) (.5 + .5 * Math.sin(elapsed * .8));
            paint.setShader(new RadialGradient(1210, 310, 58,
                new int[] {((int) (18 + 10 * glow)) << 24 | 0xd9c99a, 0x00d9c99a}, null,
                Shader.TileMode.CLAMP));
            canvas.drawCircle(1210, 310, 58, paint);
            float pathX = 430 + (float) Math.sin(elapsed * .16) * 45;
            paint.setShader(new RadialGradient(pathX, 645, 290,
                new int[] {0x10E5DECE, 0x00E5DECE}, null, Shader.TileMode.CLAMP));
            canvas.drawOval(100, 575, 1000, 740, paint);
            paint.setShader(null);
        }

        // Only the hold's start time matters here; a frame missed for longer than 700 ms still
        // yields a single gather.
        if (running && holding && elapsed * 1000 - lastEmission >= 700) {
            // While the hero is held, gather qi again every 700 ms.
            lastEmission = (long) (elapsed * 1000);
            gatherQi();
        }

        if (!entrance) {
            // Each burst runs 1400 ms; the initial burstAt of -10000 puts progress past 1, so
            // nothing shows before the first burst.
            drawAbsorption(canvas, (float) ((elapsed * 1000 - burstAt) / 1400), bob);
        }
        // Everything after this restore is drawn in screen pixels.
        canvas.restore();
        if (!entrance) {
            drawQi(canvas);
            drawPlaque(canvas, getResources().getDisplayMetrics().density);
        }

        if (entrance) {
            // Prompt and countdown in screen pixels, then a fade to white.
            paint.setColor(0xFFF0F6E9); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
            paint.setShadowLayer(4, 0, 1, 0xFF183C36);
            canvas.drawText("凝神入定 · 吸纳天地灵气", getWidth() / 2f,
                getHeight() * .82f, paint);
            // Counts 5 during the first second down to 1 from 4 s on, and never drops below 1.
            canvas.drawText(String.valueOf(Math.max(1, 5 - (int) elapsed)),
                getWidth() / 2f, getHeight() * .88f, paint);
            paint.clearShadowLayer();
            // The veil starts at 1.8 s and is opaque at 5.0 s; squaring eases it in, so 3.4 s
            // gives 0.5 squared, alpha 63.
            float rampAlpha = (float) Math.max(0, Math.min(1, (elapsed - 1.8) / 3.2));
            int veil = (int) (rampAlpha * rampAlpha * 255);
            paint.setColor(Color.WHITE);
            paint.setAlpha(veil); canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setAlpha(255);
        }
        // finished makes the callback post once and stops the self-invalidation below.
        if (entrance && elapsed >= 5.4 && !finished) {
            finished = true;
            if (completed != null) post(completed);
        }
        // Keep animating while running, visible and not finished.
        if (running && isShown() && !finished) postInvalidateOnAnimation();
    }

    // Radius of the absorption stream: shrinks quadratically to zero as
    // progress goes from 0 to 1, starting wider for higher realms.
    static float absorptionRadius(float progress, int realm) {
        // For realm -1 the starting radius is 430; for realm 4 it is 430 + 45 = 475, and at
        // progress 0.5 it shrinks to 475 * 0.25 = 118.75.
        float p = Math.max(0, Math.min(1, progress));
        float loss = 1 - p;
        return (430 + Math.max(0, Math.min(60, realm + 1)) * 9) * loss * loss;
    }

    // Fourteen staggered particles spiral into the hero's core, which glows
    // while the effect runs.
    void drawAbsorption(Canvas canvas, float progress, float bob) {
        if (progress < 0 || progress >= 1) return;
        float cx = hero.centerX(), core = hero.top + hero.height() * .56f + bob;
        for (int index = 0; index < 14; index++) {
            // Particle i starts 0.014 * i later and lasts 0.78 of the burst, so the last one,
            // starting at 0.182, ends at 0.962, inside the 1400 ms window.
            float local = (progress - index * .014f) / .78f;
            if (local < 0 || local > 1) continue;
            float radius = absorptionRadius(local, absorptionRealm);
            // Sampling 0.09 earlier gives a larger radius, so the tail trails outward behind the
            // particle.
            float previous = absorptionRadius(Math.max(0, local - .09f), absorptionRealm);
            double angle = index * Math.PI * 2 / 14 + local * .34;
            float x = cx + (float) Math.cos(angle) * radius;
            float y = core + (float) Math.sin(angle) * radius * .72f;
            float tailX = cx + (float) Math.cos(angle - .03) * previous;
            float tailY = core + (float) Math.sin(angle - .03) * previous * .72f;
            // Doubling the sine keeps alpha at full from local 0.167 to 0.833, fading only at the
            // ends.
            int alpha = (int) (255 * Math.min(1, Math.sin(local * Math.PI) * 2));
            paint.setShader(new LinearGradient(tailX, tailY, x, y,
                new int[] {0x00D4A32E, alpha << 24 | 0xffc400}, null, Shader.TileMode.CLAMP));
            paint.setStrokeWidth(2.8f);
            canvas.drawLine(tailX, tailY, x, y, paint);
            paint.setShader(null);
            paint.setColor(alpha << 24 | 0xffd43b);
            canvas.drawCircle(x, y, 4.1f, paint);
        }
        // The core glow peaks at progress 0.5 and vanishes at 0 and 1.
        float merge = (float) Math.sin(progress * Math.PI);
        paint.setShader(new RadialGradient(cx, core, 30,
            new int[] {(int) (merge * 130) << 24 | 0xffc400, 0x00ffc400}, null,
            Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, core, 30, paint);
        paint.setShader(null);
        paint.setAlpha(255);
    }

    void drawQiLabel(Canvas canvas, String text, float x, float y) {
        // Dark outline first, then the gold fill, both at the current alpha.
        int alpha = paint.getAlpha();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        paint.setColor(0xFF3A2B0C);
        paint.setAlpha(alpha);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffc400);
        paint.setAlpha(alpha);
        canvas.drawText(text, x, y, paint);
    }

    // Draws the qi meter, the floating gain labels and the blessing banner
    // in screen coordinates.
    void drawQi(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        double ms = elapsed * 1000;
        paint.setShader(null); paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(((MainActivity) getContext()).bodyFont());
        paint.setTextAlign(Paint.Align.LEFT); paint.setFakeBoldText(false);
        paint.setAlpha(255);
        // Charge meter at the bottom-left, faded by qiBarAlpha().
        float barAlpha = qiBarAlpha();
        if (barAlpha > 0) {
            // One layer over the bottom 55 dp fades the track, fill and label together.
            int layer = canvas.saveLayerAlpha(0, getHeight() - 55f * density,
                getWidth(), getHeight(), (int) (255 * barAlpha));
            float x = 14f * density, y = getHeight() - 20f * density,
                width = Math.min(140f * density, getWidth() * .45f), height = 7f * density;
            paint.setColor(0xFF393326);
            canvas.drawRoundRect(x, y, x + width, y + height, height / 2, height / 2, paint);
            paint.setColor(0xffffc400);
            // Fill is proportional: a charge of 3 out of 10 covers 30% of the track.
            if (qi > 0) canvas.drawRoundRect(x, y, x + width * qi / qiCap, y + height,
                height / 2, height / 2, paint);
            paint.setTextSize(13f * density); paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.LEFT);
            drawQiLabel(canvas, "聚气养心 · " + qi + " / " + qiCap,
                x, y - 6f * density);
            paint.setFakeBoldText(false);
            canvas.restoreToCount(layer);
        }

        // Short-lived labels rising beside the hero; expired ones are pruned here.
        for (int index = qiFloats.size() - 1; index >= 0; index--) {
            // Iterating backwards lets entries be removed without skipping any; age is the
            // fraction of the 1500 ms lifetime.
            double age = (ms - qiFloats.get(index)) / 1500;
            if (age >= 1) qiFloats.remove(index);
            else if (age >= 0) {
                paint.setColor(0xffffc400);
                // Full opacity until two thirds of the lifetime, then a linear fade to zero.
                paint.setAlpha((int) (255 * Math.min(1, (1 - age) * 3)));
                paint.setTextSize(15f * density); paint.setFakeBoldText(true);
                float anchorX = offsetX + hero.centerX() * scale;
                // The label drifts 24 dp right over its life but stays at least 76 dp from the
                // right edge, and rises 32 dp while never going above 20 dp from the top.
                float labelX = Math.min(anchorX + 20f * density + 24f * (float) age * density,
                    getWidth() - 76f * density);
                float labelY = offsetY + (hero.top + 70) * scale -
                    (float) age * 32f * density;
                drawQiLabel(canvas, "元气×1", labelX, Math.max(20f * density, labelY));
                paint.setFakeBoldText(false);
            }
        }

        paint.setAlpha(255);
        double blessingAge = ms - blessingAt;
        if (blessingAge >= 0 && !blessing.isEmpty()) {
            int total = blessing.codePointCount(0, blessing.length());
            double duration = blessingDuration();
            if (blessingAge <= duration) {
                // Typewriter reveal: one code point every 160 ms.
                int revealed = Math.min(total,
                    (int) (blessingAge / 160) + 1);
                // offsetByCodePoints keeps the cut from splitting a surrogate pair.
                String typed = blessing.substring(0, blessing.offsetByCodePoints(0, revealed));
                float margin = 12f * density, width = getWidth() - margin * 2, height = 31f * density;
                paint.setColor(0xBA25302C);
                canvas.drawRoundRect(margin, 4f * density, margin + width, 4f * density + height,
                    6f * density, 6f * density, paint);
                // Clip the text to the inside of the banner.
                canvas.save();
                canvas.clipRect(margin + 8f * density, 4f * density,
                    margin + width - 8f * density, 4f * density + height);
                paint.setTextSize(14f * density); paint.setColor(0xffffc400);
                // The text fades out over the last 700 ms of the duration.
                paint.setAlpha((int) (255 * Math.min(1, (duration - blessingAge) / 700)));
                float cap = width - 16f * density;
                float advance = paint.measureText(typed);
                // Once the typed text is wider than the banner, it shifts left so the newest
                // characters stay in view.
                canvas.drawText(typed, margin + 8f * density -
                    Math.max(0, advance - cap), 4f * density + 21f * density, paint);
                canvas.restore();
                paint.setAlpha(255);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (entrance) return true;
        // Inverse of the design mapping used in onDraw, for testing against hero.
        float cx = (event.getX() - offsetX) / scale;
        float cy = (event.getY() - offsetY) / scale;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The plaque is tested first and in raw view pixels, so a press over both goes to the
            // plaque.
            if (plaqueHit.contains(event.getX(), event.getY())) {
                if (token != null) token.run();
                return true;
            }
            if (hero.contains(cx, cy)) {
                holding = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Gather immediately; onDraw repeats it while holding.
                lastEmission = (long) (elapsed * 1000);
                gatherQi();
                return true;
            }
            // Declining other presses means the rest of that gesture is not delivered here.
            return false;
        }
        // A press taken over by a parent ends in ACTION_CANCEL without
        // ACTION_UP, so both end the hold.
        if (event.getAction() == MotionEvent.ACTION_UP ||
            event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Keep the meter visible for two seconds after release.
            if (holding) qiVisibleUntil = (running ? SystemClock.uptimeMillis() : pausedAt)
                - origin + 2000;
            holding = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // Calls View's performClick directly, bypassing the override below, so a tap on the
            // hero counts only the gather made at ACTION_DOWN.
            if (event.getAction() == MotionEvent.ACTION_UP) super.performClick();
            return true;
        }
        // Moves and other events are consumed only while a hold is active.
        return holding;
    }

    @Override public boolean performClick() {
        // Clicks that reach this method without a touch gesture gather one qi in chapter scenes.
        super.performClick();
        // The entrance does not gather qi.
        if (entrance) return true;
        gatherQi();
        return true;
    }
}
