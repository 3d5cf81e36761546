package dev.weldera.aurora.social;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/**
 * Turns decoded video frames into downscaled {@link BufferedImage}s.
 *
 * <p>YUV420 frames are scaled while they are converted: only the pixels that reach
 * an output slot are sampled (nearest neighbour) and converted to RGB, and the
 * result is written straight into the image's int raster. Other colour spaces go
 * through JCodec's {@link AWTUtil#toBufferedImage} and are then rescaled.</p>
 */
public final class ClipFrames {
    private ClipFrames() {}

    /**
     * Decodes {@code picture} into a frame whose long edge is at most {@code longEdge}
     * pixels. YUV420 frames take the fast stepping path; anything else is converted
     * by JCodec and rescaled, so this is safe to call on any frame.
     */
    public static BufferedImage sample(Picture picture, int longEdge) {
        int srcWidth = picture.getWidth();
        int srcHeight = picture.getHeight();

        // Never upscale: a source smaller than longEdge keeps its own size.
        // Both sides stay even and at least 2.
        float fit = (float) longEdge / Math.max(srcWidth, srcHeight);
        if (fit > 1f) fit = 1f;
        // For 1280x720 at longEdge 200, fit 0.15625 gives 200 and 112.5, rounded to 113 and evened
        // to 112. A longEdge of zero or less gives 2x2.
        int dstWidth = even(Math.max(2, Math.round(srcWidth * fit)));
        int dstHeight = even(Math.max(2, Math.round(srcHeight * fit)));

        BufferedImage out = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_INT_RGB);

        ColorSpace color = picture.getColor();
        if (color != ColorSpace.YUV420 && color != ColorSpace.YUV420J) {
            BufferedImage full = AWTUtil.toBufferedImage(picture);
            Graphics2D g = out.createGraphics();
            g.drawImage(full, 0, 0, dstWidth, dstHeight, null);
            g.dispose();
            return out;
        }

        byte[] yPlane = picture.getPlaneData(0);
        byte[] uPlane = picture.getPlaneData(1);
        byte[] vPlane = picture.getPlaneData(2);
        int yStride = picture.getPlaneWidth(0);        // plane width serves as the row stride
        int cStride = picture.getPlaneWidth(1);
        int chromaHeight = picture.getPlaneHeight(1);

        // YUV420J is full range: luma is not offset by 16 and uses full-range BT.601 coefficients.
        boolean full = color == ColorSpace.YUV420J;
        int yOff = full ? 0 : 16;
        int kY = full ? 256 : 298;
        int kRV = full ? 359 : 409;
        int kGU = full ? 88 : 100;
        int kGV = full ? 183 : 208;
        int kBU = full ? 454 : 516;

        // A TYPE_INT_RGB image is backed by a DataBufferInt, so writing here sets pixels without a
        // per-pixel setRGB.
        int[] pixels = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();

        // Nearest-neighbour sampling: each output pixel reads one source pixel.
        for (int dy = 0; dy < dstHeight; dy++) {
            // Integer division maps each output row to a source row; 1080 rows into 180 reads
            // every sixth row.
            int sy = dy * srcHeight / dstHeight;
            int cy = Math.min(chromaHeight - 1, sy >> 1);   // 4:2:0 — 2x2 luma per chroma
            int yRow = sy * yStride;
            int cRow = cy * cStride;
            int outRow = dy * dstWidth;

            for (int dx = 0; dx < dstWidth; dx++) {
                int sx = dx * srcWidth / dstWidth;

                // Samples are stored offset by -128: luma is shifted back into 0..255,
                // while U and V are already centred on zero.
                int c = ((yPlane[yRow + sx] + 128) & 0xFF) - yOff;
                // Keeps the chroma column inside the plane row, as cy does for the chroma row.
                int cx = Math.min(cStride - 1, sx >> 1);
                int u = uPlane[cRow + cx];
                int v = vPlane[cRow + cx];

                // BT.601, fixed point, limited or full range.
                int red = (kY * c + kRV * v + 128) >> 8;
                int green = (kY * c - kGU * u - kGV * v + 128) >> 8;
                int blue = (kY * c + kBU * u + 128) >> 8;

                // The fixed-point sums overshoot 0..255 for saturated colours, so each channel is
                // clamped. TYPE_INT_RGB packs 0xRRGGBB with no alpha byte.
                pixels[outRow + dx] = (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Clears the low bit, so 113 becomes 112. Inputs are at least 2, so the result is too.
     */
    private static int even(int v) {
        return v - (v & 1);
    }
}
