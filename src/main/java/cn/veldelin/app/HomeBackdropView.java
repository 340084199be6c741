/*
 * Draws a backdrop that lines the room image up with a SceneView placed elsewhere in the window. A
 * blurred mist copy fills the whole view, the sharp image is drawn where the scene shows it with
 * its top and bottom faded out, and a dark vertical gradient goes over everything. Both views'
 * window positions are read on every draw, so the layout and scroll listeners only need to
 * invalidate to keep the image tracking the scene; they are added on attach and removed on detach.
 */
package cn.veldelin.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewTreeObserver;

final class HomeBackdropView extends View {
    final Bitmap image;
    final Bitmap mist;
    final SceneView scene;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused buffers for getLocationInWindow, so onDraw allocates no arrays per frame.
     */
    final int[] origin = new int[2];
    final int[] target = new int[2];
    /**
     * Held as fields because removal needs the same listener instance; a fresh method reference at
     * detach would not match.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layout = this::invalidate;
    final ViewTreeObserver.OnScrollChangedListener scroll = this::invalidate;

    HomeBackdropView(Context context, ArtAssets assets, SceneView scene) {
        super(context);
        image = assets.room;
        // A tiny 48×27 copy, stretched back up with bitmap filtering, reads as a soft blur.
        mist = Bitmap.createScaledBitmap(image, 48, 27, true);
        this.scene = scene;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layout);
        getViewTreeObserver().addOnScrollChangedListener(scroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing listeners from an observer that is no longer alive throws, hence the check.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layout);
            getViewTreeObserver().removeOnScrollChangedListener(scroll);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the scene is measured there is nothing to align to, so a flat ABYSS fill is drawn
        // instead.
        if (scene.getWidth() == 0 || scene.getHeight() == 0) {
            canvas.drawColor(Guofeng.ABYSS);
            return;
        }
        getLocationInWindow(origin);
        scene.getLocationInWindow(target);
        // 按场景的 CENTER_CROP 方式对齐图片；位置差抵消本视图与场景之间的偏移。
        float sceneScale = Math.max(scene.getWidth() / 1500f,
                scene.getHeight() / 844f);
        float imageScale = Math.max(1500f / image.getWidth(), 844f / image.getHeight());
        // Example: a 3000×844 scene gives sceneScale 2 and a 750×422 image gives imageScale 2, so
        // the image is drawn 3000×1688, with left at the window offset and top 422 px above the
        // scene.
        float left = target[0] - origin[0] + (scene.getWidth() - 1500f * sceneScale) / 2f
                + (1500f - image.getWidth() * imageScale) * sceneScale / 2f;
        float top = target[1] - origin[1] + (scene.getHeight() - 844f * sceneScale) / 2f
                + (844f - image.getHeight() * imageScale) * sceneScale / 2f;
        float width = image.getWidth() * imageScale * sceneScale;
        float height = image.getHeight() * imageScale * sceneScale;
        // 低分辨率雾气铺满整个视图。
        float mistScale = Math.max((float) getWidth() / mist.getWidth(), (float) getHeight() / mist.getHeight());
        float mistWidth = mist.getWidth() * mistScale;
        float mistHeight = mist.getHeight() * mistScale;
        canvas.drawBitmap(mist, null,
                new RectF((getWidth() - mistWidth) / 2f, (getHeight() - mistHeight) / 2f,
                        (getWidth() + mistWidth) / 2f, (getHeight() + mistHeight) / 2f), paint);
        // 离屏图层中让图片上下两端渐隐。
        @SuppressWarnings("deprecation")
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawBitmap(image, null, new RectF(left, top, left + width, top + height), paint);
        paint.setShader(new LinearGradient(0, top, 0, top + height,
                new int[] {0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff},
                new float[] {0f, .10f, .90f, 1f}, Shader.TileMode.CLAMP));
        // DST_IN keeps the image only where the gradient has alpha, which rises from 0 over the
        // first 10% and falls back over the last 10%, fading both ends; the offscreen layer
        // confines this mask to the image so the mist beneath stays.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(left, top, left + width, top + height, paint);
        // The paint is shared with the bitmap draws, so shader and mode must be cleared before the
        // next use.
        paint.setXfermode(null);
        paint.setShader(null);
        canvas.restoreToCount(layer);
        // 整体叠加上下偏暗、中间透明的雾色渐变。
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[] {0xb0151a1b, 0x70151a1b,
                0x00151a1b, 0x00151a1b, 0x70151a1b, 0x90151a1b}, new float[] {0f, .16f, .30f,
                .58f, .80f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
    }
}
