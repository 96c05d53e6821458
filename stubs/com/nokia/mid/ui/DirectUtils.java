/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Its DirectGraphics draws through MIDP 2.0 calls on the Graphics it wraps, and reads pixels back
 * from the surface that MicroEmulator keeps behind that Graphics (its getImage, called by name
 * because MicroEmulator loads the MIDlet's classes in a class loader of their own).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new Surface(g);
    }

    /**
     * A mutable image of the given size filled with the colour. Mutable MIDP images are opaque,
     * so the alpha of argb is dropped.
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static class Surface implements DirectGraphics
    {
        private final Graphics g;

        Surface(Graphics g)
        {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format)
        {
            // MicroEmulator's drawRGB does not clip, so only the part inside the clip is drawn.
            int left = Math.max(x, g.getClipX());
            int top = Math.max(y, g.getClipY());
            int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (left >= right || top >= bottom) {
                return;
            }
            int[] argb = new int[(right - left) * (bottom - top)];
            // Only FLIP_HORIZONTAL is honoured here; the Nokia class also applies FLIP_VERTICAL
            // and the ROTATE values, which this stub ignores.
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    int p = pixels[offset + (row - y) * scanlength + (flip ? x + width - 1 - col : col - x)];
                    // Each 4-bit channel n becomes the 8-bit n * 17, so 0xF gives 0xFF.
                    int alpha = format == TYPE_USHORT_4444_ARGB ? (p >> 12 & 15) * 17 : 255;
                    argb[(row - top) * (right - left) + col - left] = alpha << 24 | (p >> 8 & 15) * 0x110000
                            | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                }
            }
            g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, transparency);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
        {
            int[] argb = new int[width * height];
            Image surface;
            try {
                surface = (Image)g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
            surface.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short)((c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 15));
                }
            }
        }

        /**
         * Even-odd scanline fill: on each row, the crossings of the edges are sorted and every
         * second span between them is filled.
         */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
        {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int oldColor = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            int[] crossings = new int[nPoints];
            for (int y = top; y <= bottom; y++) {
                int count = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if (yi <= y && y < yj || yj <= y && y < yi) {
                        crossings[count++] = xi + (y - yi) * (xj - xi) / (yj - yi);
                    }
                }
                java.util.Arrays.sort(crossings, 0, count);
                for (int k = 0; k + 1 < count; k += 2) {
                    g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k] + 1, 1);
                }
            }
            g.setColor(oldColor);
        }
    }
}
