/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry serves. Only
 * drawImage with a manipulation: 0x2000 flips left-right, 0x4000 flips top-bottom, and 90, 180 or
 * 270 rotate counter-clockwise. The rotation comes first and the flips work on the rotated image.
 * The drawing is handed on to MIDP 2.0's Graphics.drawRegion with the Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** Sprite transforms indexed [mirrored][clockwise rotation / 90]; the mirror comes first. */
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int mirror = 0;
        // An invalid manipulation is not refused here as Nokia's IllegalArgumentException would:
        // 45 gives clockwise 315, and 315 / 90 picks TRANS_ROT270.
        int clockwise = (360 - manipulation % 0x2000 % 360) % 360;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // A top-bottom flip is a half turn followed by a left-right flip.
            clockwise = (clockwise + 180) % 360;
            manipulation ^= FLIP_HORIZONTAL;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            // Flipping after a turn equals flipping first and turning the other way.
            clockwise = (360 - clockwise) % 360;
            mirror = 1;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[mirror][clockwise / 90], x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
