/*
 * Supplies the bitmaps for the dwelling scene: the room image is decoded once in the constructor,
 * while each of the 20 realm character images is decoded on first request and cached. The ground
 * method builds on the character cache, scanning a character's pixels once to find where its feet
 * touch the floor and caching that point beside the bitmap. A missing or undecodable asset
 * surfaces as an exception rather than a null bitmap.
 */
package cn.veldelin.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class ArtAssets {
    final Context context;
    final Bitmap room;
    final Bitmap[] characters = new Bitmap[20];
    final float[][] ground = new float[20][];

    ArtAssets(Context context) throws IOException {
        this.context = context;
        try (InputStream input = context.getAssets().open("immortal-home.webp")) {
            room = BitmapFactory.decodeStream(input);
        }
        // decodeStream yields null for unreadable image data, so the check turns that case into a
        // failed construction.
        if (room == null) throw new IOException("洞府资源无法读取");
    }

    Bitmap character(int realmIndex) {
        // Out-of-range indices are clamped rather than rejected, e.g. 25 becomes 19 and -3 becomes
        // 0.
        int index = Math.max(0, Math.min(19, realmIndex));
        if (characters[index] == null) {
            // Index 7 becomes "realms/realm-07.webp".
            String asset = String.format(Locale.ROOT, "realms/realm-%02d.webp", index);
            try (InputStream input = context.getAssets().open(asset)) {
                characters[index] = BitmapFactory.decodeStream(input);
            } catch (IOException exception) {
                throw new IllegalStateException("角色资源无法读取：" + asset, exception);
            }
            if (characters[index] == null) throw new IllegalStateException("角色资源损坏：" + asset);
        }
        return characters[index];
    }

    /** Returns the horizontal centre and bottom row of the character's visible feet. */
    float[] ground(int realmIndex) {
        int index = Math.max(0, Math.min(19, realmIndex));
        if (ground[index] == null) {
            Bitmap bitmap = character(index);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int bottom = -1;
            // Scans upward from the last row and stops at the first row holding a pixel with alpha
            // above 64; bottom stays -1 for a fully transparent image.
            for (int y = height - 1; y >= 0 && bottom < 0; y--) {
                for (int x = 0; x < width; x++) {
                    if ((pixels[y * width + x] >>> 24) > 64) {
                        bottom = y;
                        break;
                    }
                }
            }
            long sum = 0;
            long samples = 0;
            // Averages the x of firmer pixels (alpha above 96) in up to 17 rows ending at bottom;
            // when bottom is -1 the range is 0..-1 and nothing is sampled.
            for (int y = Math.max(0, bottom - 16); y <= bottom; y++) {
                for (int x = 0; x < width; x++) {
                    if ((pixels[y * width + x] >>> 24) > 96) {
                        sum += x;
                        samples++;
                    }
                }
            }
            // With no samples the point falls back to the horizontal centre, and with no opaque
            // row to the full height.
            ground[index] = new float[]{samples == 0 ? width / 2f : (float) sum / samples, bottom < 0 ? height : bottom};
        }
        return ground[index];
    }
}
