/*
 * A drawable game object takes one of four kinds chosen by its constructor: an image-strip frame,
 * a filled rectangle, an outlined rectangle or a text string. x and y go through Fixed.toInt
 * before being used as pixels, while width and height are already pixels; collidesWith and paint
 * both follow this. For image strips, frameIndex selects both the column and any flips, and paint
 * clips to one cell so that only that frame shows. duplicate builds a fresh copy of the same kind
 * from its image, size, colour, font or text.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public int x;
    public int y;
    public int depth;
    public int baseY;
    public int width;
    public int height;
    public int color;
    /**
     * Kind code: 0 image strip, 1 filled rectangle, 4 text, 5 outlined rectangle; paint and
     * duplicate switch on it.
     */
    public int type;
    public boolean solid;
    public int cellWidth;
    public int ratio;
    public int columns;
    /**
     * For image sprites, frameIndex % columns is the column, and the low two bits of frameIndex /
     * columns choose the flips.
     */
    public int frameIndex;
    public int baseX;
    public int prevFrame;
    public boolean visible;
    public int effect;
    public int tag;
    public int extent;

    public Image image;
    public String text = null;
    public Font font = null;
    public boolean glitter = false;

    // create image sprite
    public Sprite(Image img, int w, int h, int cols) throws Exception {
        image = img;
        width = w;
        height = h;
        columns = cols;
        // The strip must be exactly h tall and, by integer division, w per column; a 100-pixel
        // strip with 3 columns passes with w 33.
        if (image.getHeight() != h) {
            throw new Exception("SPRITE HT!");
        } else if (image.getWidth() / cols != w) {
            throw new Exception("SPRITE WID!");
        }
        cellWidth = w;
        color = 0;
        frameIndex = 0;
        visible = false;
        solid = false;
        type = 0;
    }

    // create image sprite from file
    public Sprite(String path, int cols) throws Exception {
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            throw e;
        }
        columns = cols;
        int w = image.getWidth() / cols;
        width = w;
        cellWidth = w;
        height = image.getHeight();
        // Here the width must divide evenly: 100 pixels over 3 columns gives 33, and 33 * 3 = 99
        // fails.
        if (w * cols != image.getWidth()) {
            throw new Exception("SPRITE WID!");
        }
        color = 0;
        frameIndex = 0;
        visible = false;
        solid = false;
        type = 0;
        StringBuffer sb = new StringBuffer();
        sb.append(path);
        sb.append(" width:");
        sb.append(width);
        sb.append(" height:");
        sb.append(height);
        System.out.println(sb.toString());
    }

    // create colored shape sprite
    public Sprite(int w, int h, int col, boolean filled) {
        width = w;
        height = h;
        color = col;
        cellWidth = w;
        visible = false;
        solid = false;
        type = filled ? 1 : 5;
    }

    // create text sprite
    public Sprite(String txt, Font fnt, int col) {
        width = fnt.stringWidth(txt);
        height = fnt.getHeight();
        color = col;
        font = fnt;
        text = txt;
        visible = false;
        solid = false;
        type = 4;
    }

    public final Sprite duplicate() throws Exception {
        Sprite result;

        // Only construction values carry over, so the copy starts invisible, not solid, at frame 0
        // and position zero; unknown kinds give null.
        switch (type) {
            case 0:
                result = new Sprite(image, width, height, columns);
                break;
            case 1:
                result = new Sprite(width, height, color, true);
                break;
            case 4:
                result = new Sprite(text, font, color);
                break;
            default:
                result = null;
                break;
            case 5:
                result = new Sprite(width, height, color, false);
                break;
        }

        return result;
    }

    public final boolean collidesWith(Sprite other) {
        // Both sprites must be solid, and edges that only touch do not count: x 10 with width 8
        // against other x 18 fails, because 18 is not greater than 18.
        if (!other.solid || !solid) {
            return false;
        }

        return Fixed.toInt(x) + width > Fixed.toInt(other.x)
                && Fixed.toInt(x) < Fixed.toInt(other.x) + other.width
                && Fixed.toInt(y) + height > Fixed.toInt(other.y)
                && Fixed.toInt(y) < Fixed.toInt(other.y) + other.height;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        int sx = Fixed.toInt(x);
        int sy = Fixed.toInt(y);

        // Sprites that start past the right or bottom edge, or end left of or above the screen,
        // are skipped.
        if (sx <= RiderCanvas.screenWidth && sy <= RiderCanvas.screenHeight) {
            if (sx + width < 0 || sy + height < 0) {
                return;
            }

            switch (type) {
                case 0:
                    if (image == null) {
                        return;
                    }
                    // With 4 columns, frameIndex 5 gives column 1 flipped horizontally, 9 gives
                    // column 1 flipped vertically, and 13 gives both.
                    boolean flipH = (frameIndex / columns & 0x1) == 1;
                    boolean flipV = (frameIndex / columns & 0x2) == 2;
                    int col = frameIndex % columns;
                    int transform = 0;
                    if (flipH) {
                        transform = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    if (flipV) {
                        transform |= DirectGraphics.FLIP_VERTICAL;
                    }
                    g.setClip(sx, sy, width, height);
                    DirectGraphics dg;
                    if (flipH) {
                        dg = DirectUtils.getDirectGraphics(g);
                        // A horizontal flip mirrors the whole strip, so column col lands at cell
                        // columns - col - 1; with 4 columns, column 1 shifts by two cells. This
                        // branch also covers both flips together.
                        dg.drawImage(image, sx - (columns - col - 1) * cellWidth, sy, Graphics.LEFT | Graphics.TOP, transform);
                    } else if (flipV) {
                        dg = DirectUtils.getDirectGraphics(g);
                        // A vertical flip alone keeps the column order, so the shift is the same
                        // as in the unflipped draw.
                        dg.drawImage(image, sx - col * cellWidth, sy, Graphics.LEFT | Graphics.TOP, transform);
                    } else {
                        g.drawImage(image, sx - col * cellWidth, sy, Graphics.LEFT | Graphics.TOP);
                    }
                    if (4 == effect && glitter) {
                        // Six pairs of 4-pixel squares step outward and upward by 2 pixels from
                        // just inside both lower corners, each nudged by the random offset;
                        // offsets above 1 are white and the rest grey.
                        int left = sx + 6;
                        int right = sx + width - 12;
                        int bottom = sy + height - 4;
                        for (int j = 0; j < 6; j++) {
                            int randH = Fixed.nextRandom();
                            int scaled = Fixed.mul(randH, Fixed.toFixed(10));
                            int offset = Fixed.toInt(scaled) % 4;
                            int lx = left - j * 2 + offset;
                            int rx = right + j * 2 + offset;
                            int gy = bottom - j * 2;
                            if (offset > 1) {
                                g.setColor(255, 255, 255);
                            } else {
                                g.setColor(128, 128, 128);
                            }
                            g.fillRect(lx, gy, 4, 4);
                            g.fillRect(rx, gy, 4, 4);
                        }
                    }
                    // The clip is reset to the full screen so later drawing is not confined to
                    // this sprite's cell.
                    g.setClip(0, 0, RiderCanvas.screenWidth, RiderCanvas.screenHeight);
                    break;
                case 1:
                    g.setColor(color);
                    g.fillRect(sx, sy, width, height);
                    break;
                case 4:
                    g.setColor(color);
                    g.setFont(font);
                    g.drawString(text, Fixed.toInt(x), Fixed.toInt(y), Graphics.LEFT | Graphics.TOP);
                    g.setFont(Font.getDefaultFont());
                    break;
                case 5:
                    g.setColor(color);
                    g.drawRect(sx, sy, width, height);
                    break;
                default:
                    return;
            }
        }
    }

    public final void saveState() {
        depth = extent;
        baseY = y;
        baseX = x;
    }

    public final void setText(String txt) {
        text = txt;
        // This needs a font, so only text sprites may call it; the size is recomputed so that
        // collision and culling follow the new text.
        width = font.stringWidth(txt);
        height = font.getHeight();
    }
}
