import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The floor's tile map and the view onto it: loads a map file, keeps the view's place and paints it
final class Camera {
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    private static int tileW;
    private static int tileH;
    private static int cols;
    private static int rows;
    private static int backColor;
    private static short[] tiles;
    private static String imageName;
    private static Image image;
    private static int tilesPerRow;
    private static boolean enabled;

    private Camera() {
    }

    /**
     * Reads a map file: int32 version 2, tile width and height, columns and rows, the tile image
     * name, the colour of empty cells, then one int16 tile per cell row by row (-1 for empty), all
     * little-endian. Throws on a missing or broken file and leaves the camera without a map.
     */
    static void loadMap(String name) throws IOException {
        unload();
        final DataInputStream in = ResourceLoader.openStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        try {
            if (ResourceLoader.readIntLE(in) != 2) {
                throw new IOException(name);
            }
            final int newTileW = ResourceLoader.readIntLE(in);
            final int newTileH = ResourceLoader.readIntLE(in);
            final int newCols = ResourceLoader.readIntLE(in);
            final int newRows = ResourceLoader.readIntLE(in);
            final String newImageName = ResourceLoader.readString(in);
            final int newBackColor = ResourceLoader.readIntLE(in);
            final short[] newTiles = new short[newCols * newRows];
            for (int i = 0; i < newTiles.length; i++) {
                newTiles[i] = ResourceLoader.readShortLE(in);
            }
            // loadImage waits forever for a missing image, so its presence is checked first
            final DataInputStream check = ResourceLoader.openStream(newImageName);
            if (check == null || newTileW <= 0 || newTileH <= 0) {
                throw new IOException(newImageName);
            }
            check.close();
            final Image newImage = ResourceLoader.loadImage(newImageName, true);
            if (newImage.getWidth() < newTileW) {
                ResourceLoader.releaseImage(newImageName);
                throw new IOException(newImageName);
            }
            tileW = newTileW;
            tileH = newTileH;
            cols = newCols;
            rows = newRows;
            backColor = newBackColor;
            tiles = newTiles;
            imageName = newImageName;
            image = newImage;
            tilesPerRow = newImage.getWidth() / newTileW;
        } finally {
            in.close();
        }
    }

    static void setViewSize(int viewWidth, int viewHeight) {
        width = viewWidth;
        height = viewHeight;
    }

    static void setEnabled(boolean on) {
        enabled = on;
    }

    static void prepareAt(int left, int top) {
        setPosition(left, top);
    }

    /** Places the view's top-left corner in map pixels, kept inside the map. */
    static void setPosition(int left, int top) {
        x = MathUtil.clamp(0, Math.max(0, getMapWidth() - width), left);
        y = MathUtil.clamp(0, Math.max(0, getMapHeight() - height), top);
    }

    /** The view shows its set position at once and keeps no picture, so there is nothing to snap. */
    static void reset(int time, boolean snap) {
    }

    /**
     * Draws the view with its top-left corner at (screenX, screenY); empty cells and cells off the
     * map get the back colour.
     */
    static void paint(Graphics g, int screenX, int screenY, int time) {
        if (!enabled || image == null) {
            return;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.setClip(screenX, screenY, width, height);
        g.setColor(backColor);
        g.fillRect(screenX, screenY, width, height);
        final int lastCol = Math.min(cols, (x + width + tileW - 1) / tileW);
        final int lastRow = Math.min(rows, (y + height + tileH - 1) / tileH);
        for (int row = y / tileH; row < lastRow; row++) {
            for (int col = x / tileW; col < lastCol; col++) {
                final int tile = tiles[row * cols + col];
                if (tile < 0) {
                    continue;
                }
                g.drawRegion(image, (tile % tilesPerRow) * tileW, (tile / tilesPerRow) * tileH, tileW, tileH, 0,
                        screenX + col * tileW - x, screenY + row * tileH - y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static int getX() {
        return x;
    }

    static int getY() {
        return y;
    }

    static int getWidth() {
        return width;
    }

    static int getHeight() {
        return height;
    }

    static int getRight() {
        return x + width;
    }

    static int getBottom() {
        return y + height;
    }

    static int getMapWidth() {
        return cols * tileW;
    }

    static int getMapHeight() {
        return rows * tileH;
    }

    /** Frees the tile image and tiles and stops painting; the sizes stay until the next loadMap. */
    static void unload() {
        if (image != null) {
            ResourceLoader.releaseImage(imageName);
        }
        image = null;
        imageName = null;
        tiles = null;
        enabled = false;
    }
}
