/*
 * Holds one drawable picture, either as a platform Image or as a 16-bit ARGB4444 pixel array, and
 * can cut frames out of it and paint them. The byte-array constructor chooses between the two
 * forms from MainCanvas.state: it either patches colours into the image bytes before decoding, or
 * copies a shared pixel template and recolours marker pixels from MainCanvas.teamColors. Frames
 * taken from an Image share that image and keep a source offset, while frames taken from pixels
 * get their own copied rows. paint then uses that offset with a clip, or draws the pixel array
 * through the Nokia DirectGraphics extension.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
    private Image image;
    public final short width, height;
    /**
     * Top-left corner of this frame inside a shared image; paint subtracts it so only this frame
     * shows through the clip.
     */
    private int srcX, srcY;
    public short[] pixels;
    private static short[] basePixels;

    public Bitmap(String path) {
        byte[] b = MainCanvas.readResource(path);
        this.image = Image.createImage(b, 0, b.length);
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
    }

    public Bitmap(byte[] data, int type, int column) {
        // In states 1 and 20 the image is decoded from patched bytes, and pixels stays null, so
        // paint takes the Image path.
        if ((MainCanvas.state == 1) || (MainCanvas.state == 20)) {
            this.pixels = null;
            // MainCanvas.patchImageColors works on a copy, which leaves the caller's data array
            // unchanged.
            byte[] patched = new byte[data.length];
            System.arraycopy(data, 0, patched, 0, data.length);
            MainCanvas.patchImageColors(patched, type, column);
            this.image = Image.createImage(patched, 0, patched.length);
            this.width = (short) this.image.getWidth();
            this.height = (short) this.image.getHeight();
            return;
        }
        this.width = 128;
        this.height = 112;
        // The 128 by 112 template is read once and cached in the static field for later instances;
        // if reading stops early, the remaining entries stay zero.
        if (basePixels == null) {
            MainCanvas.loadResource("/res.bin");
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(MainCanvas.readResource("player_shorts")));
            basePixels = new short[this.width * this.height];
            try {
                for (int i = 0; i < basePixels.length; i++) {
                    basePixels[i] = dis.readShort();
                }
            } catch (Exception ignored) {
            }
        }
        // Each instance recolours its own copy, so the cached template keeps its marker values.
        this.pixels = new short[basePixels.length];
        System.arraycopy(basePixels, 0, this.pixels, 0, basePixels.length);
        // Marker pixel values are replaced by team colors converted to ARGB4444.
        for (int i = 0; i < this.pixels.length; i++) {
            if (this.pixels[i] == -1) {
                int c = MainCanvas.teamColors[type][column + 0];
                // Takes the top four bits of each 8-bit channel of a 0xRRGGBB colour and sets full
                // alpha; for example 0xFF8040 gives r=15, g=8, b=4, which packs to 0xFF84.
                int b = (c >> 4) & 0xF;
                int g = (c >> 12) & 0xF;
                int r = (c >> 20) & 0xF;
                this.pixels[i] = (short) ((((((r << 4) | g) << 4) | b) | 0xF000));
            } else if (this.pixels[i] == -4088) {
                int c = MainCanvas.teamColors[type][column + 1];
                int b = (c >> 4) & 0xF;
                int g = (c >> 12) & 0xF;
                int r = (c >> 20) & 0xF;
                this.pixels[i] = (short) ((((((r << 4) | g) << 4) | b) | 0xF000));
            } else if (this.pixels[i] == -4090) {
                int c = MainCanvas.teamColors[type][column + 1];
                int b = (c >> 4) & 0xF;
                int g = (c >> 12) & 0xF;
                int r = (c >> 20) & 0xF;
                // Scales each channel to about three quarters, so r=15 becomes 7+3=10, which gives
                // a darker shade of the same colour.
                r = (r >> 1) + (r >> 2);
                g = (g >> 1) + (g >> 2);
                b = (b >> 1) + (b >> 2);
                this.pixels[i] = (short) ((((((r << 4) | g) << 4) | b) | 0xF000));
            } else if (this.pixels[i] == -73) {
                // This marker always reads column 4, whatever the kit column.
                int c = MainCanvas.teamColors[type][4];
                int b = (c >> 4) & 0xF;
                int g = (c >> 12) & 0xF;
                int r = (c >> 20) & 0xF;
                this.pixels[i] = (short) ((((((r << 4) | g) << 4) | b) | 0xF000));
            }
        }
    }

    public Bitmap(Bitmap source, int frameIndex) {
        this.width = source.width;
        this.height = source.height;
    }

    public Bitmap(Bitmap source, int col, int row, int frameWidth, int frameHeight) {
        this.width = (short) frameWidth;
        this.height = (short) frameHeight;
        // For an image source, the image is shared and only the offset is kept; for example col=1
        // with frameWidth=32 gives srcX=32.
        if (source.pixels == null) {
            this.image = source.image;
            this.srcX = col * frameWidth;
            this.srcY = row * frameHeight;
            return;
        }
        short x0 = (short) (col * frameWidth);
        short y0 = (short) (row * frameHeight);
        this.pixels = new short[frameWidth * frameHeight];
        for (int i = 0; i < frameHeight; i++) {
            // Copies one frame row at a time, starting at (y0+i)*source.width+x0 in the source and
            // packing the rows tightly at i*frameWidth.
            System.arraycopy(source.pixels, (y0 + i) * source.width + x0, this.pixels, i * frameWidth, frameWidth);
        }
    }

    public final Bitmap[] split(int cols, int rows) {
        int sliceW = this.width / cols;
        int sliceH = this.height / rows;
        Bitmap[] frames = new Bitmap[sliceW * sliceH];
        int idx = 0;
        for (int i = 0; i < sliceH; i++) {
            for (int j = 0; j < sliceW; j++) {
                // Frames are stored row by row: idx runs across j first, then moves down by i.
                frames[idx++] = new Bitmap(this, j, i, cols, rows);
            }
        }
        return frames;
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.pixels == null) {
            // The clip is set to the frame's rectangle and the whole image is drawn shifted by the
            // offset, so only this frame appears; anchor 20 is TOP|LEFT.
            g.setClip(x, y, this.width, this.height);
            g.drawImage(this.image, x - this.srcX, y - this.srcY, 20);
            return;
        }
        g.setClip(x, y, this.width, this.height);
        DirectGraphics dgx = DirectUtils.getDirectGraphics(g);
        // Passes the frame width as the scan length, to match the tight row packing made by the
        // pixel-copy constructor.
        dgx.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public final void drawImageAt(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, 20);
    }

    public final void drawClipped(Graphics g, int x, int y) {
        // clipRect narrows the clip the caller already set, where paint replaces it.
        g.clipRect(x, y, this.width, this.height);
        g.drawImage(this.image, x - this.srcX, y - this.srcY, 20);
    }

}
