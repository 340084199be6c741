/*
 * A clickable icon that toggles the owner activity's music and shows its state: a speaker with
 * sound arcs in gold when playing, a cross in the muted color when muted. A click calls
 * toggleMusic and then refresh, which rereads the muted flag to update the description, tooltip
 * and selected state and to request a redraw.
 */
package cn.veldelin.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class MusicToggleView extends View {
    final MainActivity owner;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    MusicToggleView(MainActivity activity) {
        super(activity);
        owner = activity;
        setFocusable(true);
        setClickable(true);
        setBackgroundColor(0x00000000);
        setForeground(Guofeng.feedback());
        refresh();
        setOnClickListener(view -> {
            owner.toggleMusic();
            refresh();
        });
    }

    void refresh() {
        boolean muted = owner.musicMuted();
        setContentDescription(muted ? "仙音已关闭，点击播放" : "仙音已开启，点击关闭");
        setTooltipText(muted ? "开启仙音" : "关闭仙音");
        setSelected(!muted);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Every shape is laid out on a 48×48 grid and scaled to the real size, so a 96 px view
        // draws each coordinate doubled.
        canvas.scale(getWidth() / 48f, getHeight() / 48f);
        paint.setStyle(Paint.Style.STROKE);
        // Color and shape read musicMuted on each draw, so any redraw shows the current state.
        paint.setColor(owner.musicMuted() ? Guofeng.MUTED : Guofeng.GOLD);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path speaker = new Path();
        speaker.moveTo(12, 21);
        speaker.lineTo(18, 21);
        speaker.cubicTo(21, 20, 23, 17, 26, 15);
        speaker.lineTo(26, 33);
        speaker.cubicTo(23, 31, 21, 28, 18, 27);
        speaker.lineTo(12, 27);
        speaker.close();
        canvas.drawPath(speaker, paint);
        canvas.drawLine(18, 22, 18, 26, paint);
        if (owner.musicMuted()) {
            canvas.drawLine(31, 21, 37, 27, paint);
            canvas.drawLine(37, 21, 31, 27, paint);
        } else {
            canvas.drawArc(23, 18, 35, 30, -55, 110, false, paint);
            canvas.drawArc(21, 13, 41, 35, -48, 96, false, paint);
        }
        // Thinner stroke for the lotus flourish under the speaker.
        paint.setStrokeWidth(.8f);
        Path lotus = new Path();
        lotus.moveTo(9, 36);
        lotus.cubicTo(10, 32, 15, 33, 14, 36);
        lotus.cubicTo(16, 33, 21, 35, 20, 37);
        lotus.lineTo(28, 37);
        canvas.drawPath(lotus, paint);
        canvas.restore();
    }
}
