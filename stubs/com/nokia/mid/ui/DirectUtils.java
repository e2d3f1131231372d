// Stand-in for the Nokia UI API's DirectUtils, written on MIDP 2.0 (MIDP mutable images have no alpha).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    // a mutable image filled with the colour
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // Alpha is dropped, so a transparent fill comes out opaque, unlike on Nokia.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                        : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
