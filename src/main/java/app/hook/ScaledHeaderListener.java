/*
 * Decoder callback that shrinks oversized images while the header is decoded.
 */
package app.hook;

import android.graphics.ImageDecoder;

/**
 * 解码时只缩小不放大，使图片落在 1440x2560 之内，保持宽高比。
 */
public final class ScaledHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        // For a 2880x3840 image the scale is min(1440/2880, 2560/3840) = 0.5, so it decodes at
        // 1440x1920. A 1000x1000 image keeps 1.0 and is left untouched.
        double scale = Math.min(1.0, Math.min(1440.0 / width, 2560.0 / height));
        if (scale < 1.0) {
            // Math.max keeps each side at least 1 pixel after truncation.
            decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
        }
    }
}
