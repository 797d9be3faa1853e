/*
 * Loads one character variant's packed sprite sheet and per-frame geometry from a resource, then
 * animates, moves and draws it. loadFrames seeks to the variant's block, and readFrames fills
 * image, a mirrored copy, bounds and frames, which every draw and box method indexes by the
 * current action and frame. A fighter is ticked through advanceFrame, which runs applyPhysics
 * before stepping the frame timer, while changeAction switches actions and regroups state. Objects
 * driven by command instead use activate and update, which count down a delay and park the sprite
 * at -100,-100 when done.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedSprite {
    public Image image;
    public Image flippedImage;
    public int variant;
    /**
     * Indexed [action][frame][piece]; each piece holds a flip flag, clip extents left, top, right
     * and bottom around the anchor, source x offsets for the plain and mirrored image, and a
     * source y offset.
     */
    public short[][][][] frames;
    /**
     * Indexed [action][frame]; nine signed values: frame duration in ticks, body box extents left,
     * top, right and bottom, then hit box extents in the same order.
     */
    public short[][][] bounds;
    public int attackStage = 0;
    /**
     * Set by changeAction from the action number; 2 means airborne, so applyPhysics applies
     * gravity and advanceFrame treats the sprite as off the ground.
     */
    public int stateGroup = 0;
    private int action = 0;
    private int motion = 0;
    public boolean busy = false;
    private int frame = 0;
    private int frameTimer = 0;
    /**
     * Counts wraps to frame 0 made on the ground; setAction clears it and hasLooped reads it.
     */
    private int loops = 0;
    public int posX = 0;
    public int posY = 0;
    public int baseY = 0;
    /**
     * Velocities are in hundredths of a pixel per tick; applyPhysics divides by 100 when moving.
     */
    private int velocityY = 0;
    private int velocityX = 0;

    // 核心属性
    public int health;
    public int hitCount;
    public int bonus;
    public int turnScore;
    public int timeBonus;
    public int healthBonus;
    public int wait = 0;
    public int roundsWon = 0;

    private int direction = 0;
    public static final int NO_ACTION = -1;
    /**
     * Movement multiplies offsets by this value, while drawing and the box methods only test
     * whether it equals 1 and mirror otherwise.
     */
    public int facing = 1;
    /**
     * Draws the sprite 14 pixels above its logical position.
     */
    public static final int DRAW_OFFSET_Y = -14;

    // 命令控制
    public int command = -1;
    public short hitDelay = 0;
    public short active = 0;
    public short hitsLeft = 0;
    public int spawnX;
    public int spawnY;

    /**
     * Walks slideSteps for variant 3 action 20, or holds a fixed step of 4 for variant 2 action
     * 21; setAction clears it.
     */
    private int stepIndex = 0;
    int tick = 0;
    /**
     * Per-call forward distances for the variant 3 slide in applyPhysics.
     */
    private final short[] slideSteps = {8, 7, 5, 9, 6, 4, 3};

    // 图像变换常量
    public static final int FLIP_X = 8192;
    public static final int FLIP_Y = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    public void loadImage(InputStream input) throws IOException {
        // Two-byte little-endian length; bytes 16 and 2 give 16 + 512 = 528 bytes of image data.
        int imageLength = input.read() + (input.read() << 8);
        byte[] buffer = new byte[imageLength];
        new DataInputStream(input).readFully(buffer);
        image = Image.createImage(buffer, 0, buffer.length);
        // The mirrored copy is built once here so drawing only picks between two ready images.
        flippedImage = transformImage(image, FLIP_X);
        System.gc();
    }

    public void loadFrames(String fileName, int variantType) {
        this.variant = variantType;
        InputStream input = this.getClass().getResourceAsStream(fileName);
        try {
            // Skips two leading bytes plus two bytes per earlier variant to reach this variant's
            // offset entry, so variant 3 skips 8 bytes.
            input.skip(variantType * 2 + 2);
            // The offset counts from just after this entry, which is why it is skipped directly.
            int offset = input.read() + (input.read() << 8);
            input.skip(offset);
            readFrames(input);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException ex) {
            }
        }
    }

    public void readFrames(InputStream input) throws IOException {
        loadImage(input);
        System.gc();

        // Single-byte counts cap actions, frames and pieces at 255 each.
        int actionCount = input.read();
        frames = new short[actionCount][][][];
        bounds = new short[actionCount][][];

        for (int a = 0; a < actionCount; a++) {
            int frameCount = input.read();
            bounds[a] = new short[frameCount][9];
            frames[a] = new short[frameCount][][];

            System.gc();
            for (int f = 0; f < frameCount; f++) {
                for (int i = 0; i < 9; i++) {
                    // The byte cast makes each value signed, so a stored 255 becomes -1 and values
                    // stay within -128..127.
                    bounds[a][f][i] = (short) (byte) input.read();
                }
                frames[a][f] = new short[input.read()][8];
                for (int b = 0; b < frames[a][f].length; b++) {
                    frames[a][f][b][0] = (short) (byte) input.read();
                    frames[a][f][b][1] = (short) (byte) input.read();
                    frames[a][f][b][2] = (short) (byte) input.read();
                    frames[a][f][b][3] = (short) (byte) input.read();
                    frames[a][f][b][4] = (short) (byte) input.read();
                    // Unsigned 16-bit little-endian value cast to short, so values above 32767
                    // turn negative.
                    frames[a][f][b][5] = (short)(input.read() + (input.read() << 8));
                    // Matching offset in the mirrored image: width 100 and offset 30 store 70.
                    frames[a][f][b][6] = (short)(image.getWidth() - frames[a][f][b][5]);
                    frames[a][f][b][7] = (short)(input.read() + (input.read() << 8));
                }
            }
        }
    }

    public void reset() {
        turnScore = 0;
        health = 100;
        roundsWon = 0;
        hitCount = 0;
        velocityX = 0;
        velocityY = 0;
        stateGroup = 0;
        action = 0;
        frame = 0;
        frameTimer = 0;
        loops = 0;
    }

    public void setVelocity(int dir, int vVel) {
        direction = dir;
        if (vVel > 0) vVel = -vVel;
        velocityX = (dir * 100);
        velocityY = (vVel * 100);
    }


    public int getAction() {
        return action;
    }

    public void setAction(int act) {
        if (action != act) {
            action = act;
            loops = 0;
            frame = 0;
            frameTimer = 0;
            stepIndex = 0;
        }
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        frame = f;
        frameTimer = 0;
    }

    /**
     * Draws every piece of the current frame through its own clip rectangle; a null img uses the
     * sprite's own image pair, otherwise img and flipImg replace them.
     */
    public void drawFrameWithImages(Graphics g, int x, int y, Image img, Image flipImg) {
        try {
            if (action < 0 || action >= frames.length) throw new ArrayIndexOutOfBoundsException("角色动作索引超出范围！");
            if (frame < 0 || frame >= frames[action].length) throw new ArrayIndexOutOfBoundsException("动作帧索引超出范围！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        short[][] frameArr = frames[action][frame];
        for (int i = 0; i < frameArr.length; i++) {
            // Left and right extents swap when facing is not 1, mirroring the clip around x.
            int clipX = x - (facing == 1 ? frameArr[i][1] : frameArr[i][3]);
            int clipX2 = x + (facing == 1 ? frameArr[i][3] : frameArr[i][1]);
            int clipY = y - frameArr[i][2];
            int clipY2 = y + frameArr[i][4];
            int drawY = y - frameArr[i][7];
            // With facing 1, flag 0, x 64 and offset 30, the image starts at 34, putting source
            // column 30 at x.
            int drawX = x - (facing == 1 ? (frameArr[i][0] == 0 ? frameArr[i][5] : frameArr[i][6]) : (frameArr[i][0] == 0 ? frameArr[i][6] : frameArr[i][5]));
            // The plain image is used when the flag is 0 and facing is 1, or the flag is set and
            // facing is not 1; other combinations use the mirrored image.
            int trans = facing == 1 ? (frameArr[i][0] == 0 ? 0 : FLIP_X) : (frameArr[i][0] == 0 ? FLIP_X : 0);
            g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
            if (img == null) {
                if (trans == 0) {
                    g.drawImage(image, drawX, drawY, 0);
                } else if (trans == FLIP_X) {
                    g.drawImage(flippedImage, drawX, drawY, 0);
                }
            } else {
                if (trans == 0) {
                    g.drawImage(img, drawX, drawY, 0);
                } else if (trans == FLIP_X) {
                    g.drawImage(flipImg, drawX, drawY, 0);
                }
            }
        }
        // Restores a fixed 128 by 116 clip from the origin for whatever draws next.
        g.setClip(0, 0, 128, 116);
    }

    /**
     * Same piece drawing as drawFrameWithImages, always using the sprite's own image pair.
     */
    public void drawFrame(Graphics g, int x, int y) {
        try {
            if (action < 0 || action >= frames.length) throw new ArrayIndexOutOfBoundsException("角色动作索引超出范围！");
            if (frame < 0 || frame >= frames[action].length) throw new ArrayIndexOutOfBoundsException("动作帧索引超出范围！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        short[][] frameArr = frames[action][frame];
        for (int i = 0; i < frameArr.length; i++) {
            int clipX = x - (facing == 1 ? frameArr[i][1] : frameArr[i][3]);
            int clipX2 = x + (facing == 1 ? frameArr[i][3] : frameArr[i][1]);
            int clipY = y - frameArr[i][2];
            int clipY2 = y + frameArr[i][4];
            int drawY = y - frameArr[i][7];
            int drawX = x - (facing == 1 ? (frameArr[i][0] == 0 ? frameArr[i][5] : frameArr[i][6]) : (frameArr[i][0] == 0 ? frameArr[i][6] : frameArr[i][5]));
            int trans = facing == 1 ? (frameArr[i][0] == 0 ? 0 : FLIP_X) : (frameArr[i][0] == 0 ? FLIP_X : 0);
            g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
            if (trans == 0) {
                g.drawImage(image, drawX, drawY, 0);
            } else if (trans == FLIP_X) {
                g.drawImage(flippedImage, drawX, drawY, 0);
            }
        }
        g.setClip(0, 0, 128, 116);
    }

    public void draw(Graphics g) {
        drawFrameWithImages(g, posX, posY + baseY + DRAW_OFFSET_Y, null, null);
    }

    public void drawWithImages(Graphics g, Image img, Image flipImg) {
        drawFrameWithImages(g, posX, posY + baseY + DRAW_OFFSET_Y, img, flipImg);
    }

    /**
     * Fills the body box at the given point with unmirrored extents, whatever facing is.
     */
    public void drawBounds(Graphics g, int x, int y) {
        g.setColor(0x000000);
        short[] box = bounds[action][frame];
        g.fillRect(x - box[1], y - box[2], box[1] + box[3], box[2] + box[4]);
    }

    /**
     * x and y are not used; the box comes from getHitBox at the current position.
     */
    public void drawHitArea(Graphics g, int x, int y) {
        g.setColor(0xff0000);
        int[] box = getHitBox();
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    /**
     * Returns left, top, right, bottom in world coordinates; posX 50 with left extent 5 and right
     * 10 gives 45..60 facing 1 and 40..55 otherwise.
     */
    public int[] getBodyBox() {
        short[] box = bounds[action][frame];
        return new int[]{
                posX - (1 == facing ? box[1] : box[3]),
                posY + baseY - box[2],
                posX + (1 == facing ? box[3] : box[1]),
                posY + baseY + box[4]
        };
    }

    /**
     * Same as getBodyBox but built from the hit extents at indexes 5 to 8.
     */
    public int[] getHitBox() {
        short[] box = bounds[action][frame];
        return new int[]{
                posX - (1 == facing ? box[5] : box[7]),
                posY + baseY - box[6],
                posX + (1 == facing ? box[7] : box[5]),
                posY + baseY + box[8]
        };
    }

    public void advanceFrame() {
        // Physics runs first, so a landing that forces action 0 is seen by the frame step below.
        boolean onGround = applyPhysics();
        // The timer must exceed the duration: with duration 2 a running animation changes frame on
        // every third call.
        if (frameTimer > bounds[action][frame][0]) {
            // A negative frame or the last frame wraps to 0.
            frame = (frame < frames[action].length - 1 && frame >= 0) ? (frame + 1) : 0;
            // Actions 14 and 15 end after one ground cycle by forcing action 0.
            if ((action == 14 || action == 15) && frame == 0 && onGround) {
                loops++;
                frameTimer = 0;
                changeAction(0, true);
                return;
            }
            if (frame == 0 && onGround) {
                loops++;
            }
            frameTimer = 0;
        }
        frameTimer++;
    }

    /**
     * Arms the sprite for update: delay ticks until expiry, count passes for command 3, and the
     * spawn point each repeat pass restarts from.
     */
    public void activate(int delay, int count, int dir, int spawnPosX, int spawnPosY) {
        hitDelay = (short) delay;
        active = 1;
        hitsLeft = (short) count;
        spawnX = spawnPosX;
        spawnY = spawnPosY;
        facing = dir;
    }

public void resetPosition() {
    hitDelay = 0;
    hitsLeft = 0;
    posY = -100;
    posX = -100;
    spawnY = 0;
    spawnX = 0;
}

/**
 * Advances one frame every call, ignoring frame durations; each branch returns once it handles the
 * current command.
 */
public void update() {
    frame = (frame < frames[action].length - 1 && frame >= 0) ? (frame + 1) : 0;
    // Moving object: counts down hitDelay, moving 6 pixels per call, including the call that parks
    // it.
    if ((command == 0 || command == 4) && active == 1 && action == 0) {
        if (hitDelay <= 0) {
            active = 0;
            posY = -100;
            posX = -100;
        } else {
            hitDelay--;
        }
        posX += (facing * 6);
        return;
    }

    if ((command == 0 || command == 4) && active == 1 && action == 1) {
        if (hitDelay <= 0) {
            active = 0;
            setAction(0);
            posY = -100;
            posX = -100;
        } else {
            hitDelay--;
        }
        return;
    }

    // Falling repeat: each expiry uses one pass and respawns with a 20-tick delay, so count 3
    // gives three passes before parking.
    if (command == 3 && active == 1) {
        if (hitDelay <= 0) {
            hitsLeft--;
            if (hitsLeft <= 0) {
                active = 0;
                posY = -100;
                posX = -100;
                setAction(0);
            } else {
                hitDelay = 20;
                posX = spawnX;
                posY = spawnY;
            }
        } else {
            hitDelay--;
        }
        posX += (facing * 8);
        posY += 5;
        return;
    }
    if (command == 4 && active == 1 && action == 1) {
        if (hitDelay <= 0) {
            active = 0;
            posY = -100;
            posX = -100;
        } else {
            hitDelay--;
        }
        return;
    }

    if (command == 4 && active == 1 && action == 2) {
        if (hitDelay <= 0) {
            active = 0;
            posY = -100;
            posX = -100;
            setAction(0);
        } else {
            hitDelay--;
        }
        return;
    }
    return;
}

    public boolean hasLooped() {
        return loops > 0;
    }

    /**
     * Moves the sprite for the current action and returns whether it is on the ground, that is
     * stateGroup is not 2.
     */
    private boolean applyPhysics() {
        // Actions 1 and 2 step 2 pixels toward and away from facing.
        posX += (action == 1 ? (facing * 2) : 0);
        posX -= (action == 2 ? (facing * 2) : 0);
        posX += ((variant == 0) && (action == 21 || action == 22) ? (facing * 2) : 0);

        // From frame 2 on, variant 2 action 21 moves 4 pixels per call; before that stepIndex is 0
        // and it does not move.
        if (variant == 2 && action == 21 && frame == 2) {
            stepIndex = 4;
        }
        posX += ((variant == 2) && (action == 21) ? (facing * stepIndex) : 0);

        // Frames 0 and 1 consume table entries, being on frame 2 restarts the table each call, and
        // once all seven entries are used the slide adds nothing.
        if (variant == 3 && action == 20 && frame == 2) {
            stepIndex = 0;
        }
        posX += ((variant == 3) && (action == 20) && (stepIndex < slideSteps.length) ? (facing * slideSteps[stepIndex++]) : 0);

        // Airborne arc: setVelocity(1, 8) moves posY to -8, -12, -12, -8, 0, then 12, which counts
        // as landing and snaps to 0.
        if (stateGroup == 2 && !(action == 15 || action == 10)) {
            posX += (velocityX / 100);
            posY += (velocityY / 100);
            velocityX += (direction > 0 ? 80 : (direction < 0 ? -80 : 0));
            velocityY += 400;
            if (posY > 0) {
                velocityY = 0;
                velocityX = 0;
                posY = 0;
                changeAction(0, true);
            }
        }
        // Action 15 lands without changing action, leaving advanceFrame to end it.
        if (action == 15) {
            posX += (velocityX / 100);
            posY += (velocityY / 100);
            velocityX += (direction > 0 ? 80 : (direction < 0 ? -80 : 0));
            velocityY += 400;
            if (posY > 0) {
                velocityY = 0;
                velocityX = 0;
                posY = 0;
                stateGroup = 0;
            }
        }
        // Action 10 follows the same arc even though changeAction puts it in group 1.
        if (action == 10) {
            posX += (velocityX / 100);
            posY += (velocityY / 100);
            velocityX += (direction > 0 ? 80 : (direction < 0 ? -80 : 0));
            velocityY += 400;
            if (posY > 0) {
                velocityY = 0;
                velocityX = 0;
                posY = 0;
                stateGroup = 0;
                changeAction(0, true);
            }
        }
        return stateGroup != 2;
    }

    /**
     * Clamps raw into 0..22, so 30 becomes 22 and -5 becomes 0.
     */
    public boolean changeAction(int raw, boolean force) {
        int act = raw > 22 ? 22 : raw;
        act = act < 0 ? 0 : act;
        // Refused when the current action is still in its first cycle and force is false, or when
        // the action is unchanged, even with force.
        if (isInterruptible() && !force || action == act) return false;
        setAction(act);
        updateMotion(act);
        // Groups actions: 0 for 0 to 6 and 14, 1 for 7 to 11, 2 for 12, 13 and 15, 3 for 16 to 19,
        // 4 for 20 to 22.
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                stateGroup = 0;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                stateGroup = 1;
                break;
            case 12:
            case 13:
            case 15:
                stateGroup = 2;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                stateGroup = 3;
                break;
            case 20:
            case 21:
            case 22:
                stateGroup = 4;
                break;
        }

        // Actions 20, 21 and 22 set attackStage to 0, 1 and 2; action 22 also clears hitCount.
        if (act == 20) {
            attackStage = 0;
        }
        if (act == 21) {
            attackStage = 1;
        }
        if (act == 22) {
            attackStage = 2;
            hitCount = 0;
        }
        busy = false;
        return true;
    }

    public int getMotion() {
        return motion;
    }

    /**
     * Maps an action to motion 1, 0 or 2 through the case lists; any unlisted action gives 2.
     */
    public void updateMotion(int act) {
        switch (act) {
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:
            case 20:
            case 21:
            case 22:
                motion = 1;
                break;
            case 5:
            case 10:
            case 14:
            case 15:
            case 16:
                motion = 0;
                break;
            default:
                motion = 2;
                break;
        }
    }

    /**
     * True only for actions 3, 4, 5, 8, 9, 10 and 14 to 18 before their first ground loop;
     * changeAction then refuses unforced changes.
     */
    private boolean isInterruptible() {
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 19:
            case 20:
            case 21:
            case 22:
                return false;
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return !hasLooped();
            default:
                return false;
        }
    }

    /**
     * Returns a new alpha-preserving image built from src's pixels, or src itself for an unknown
     * transform.
     */
    private Image transformImage(Image src, int transform) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        if (FLIP_X == transform) {
            int i = 0;
            int j;
            // Swaps columns k and w-1-k in every row; an odd width leaves the middle column in
            // place.
            for (int k = 0; k < (w >> 1); k++) {
                for (int m = 0; m < h; m++) {
                    i = m * w + k;
                    j = m * w + w - k - 1;
                    int temp = rgb[i];
                    rgb[i] = rgb[j];
                    rgb[j] = temp;
                }
            }
        } else if (FLIP_Y == transform) {
            int[] temp = new int[w];
            for (int i = 0; i < (h >> 1); i++) {
                System.arraycopy(rgb, i * w, temp, 0, w);
                System.arraycopy(rgb, (h - i - 1) * w, rgb, i * w, w);
                System.arraycopy(temp, 0, rgb, (h - i - 1) * w, w);
            }
        } else if (ROTATE_90 == transform) {
            int dw = w * h;
            int[] temp = new int[dw];
            for (int i2 = 0; i2 < h; i2++)
                for (int j2 = 0; j2 < w; j2++)
                    temp[(w - j2 - 1) * h + i2] = rgb[i2 * w + j2];
            rgb = temp;
            int n = w;
            w = h;
            h = n;
        } else if (ROTATE_180 == transform) {
            int dw = w * h;
            int[] temp = new int[dw];
            for (int i2 = 0; i2 < h; i2++)
                for (int j2 = 0; j2 < w; j2++)
                    temp[(h - 1 - i2) * w + w - 1 - j2] = rgb[i2 * w + j2];
            rgb = temp;
        } else if (ROTATE_270 == transform) {
            int dw = w * h;
            int[] temp = new int[dw];
            for (int i2 = 0; i2 < h; i2++)
                for (int j2 = 0; j2 < w; j2++)
                    temp[j2 * h + h - 1 - i2] = rgb[i2 * w + j2];
            rgb = temp;
            int n = w;
            w = h;
            h = n;
        } else {
            return src;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
