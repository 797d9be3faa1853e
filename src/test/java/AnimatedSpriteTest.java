/*
 * Builds sprite records in memory, parses them with AnimatedSprite.readFrames, then drives
 * changeAction and advanceFrame on the results. A record is a two-byte length, low byte first,
 * then a PNG, an action count, and per action a frame count followed by frames of nine bounds
 * bytes, a part count and nine bytes per part; uniform lays out that shape for the animation
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frame records, actions and animation of AnimatedSprite. */
public class AnimatedSpriteTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start(); // images need the emulator's device
    }

    /** A sprite record: a 10×4 image, then the given action and frame bytes, read a byte at a time. */
    private static AnimatedSprite read(int... frameBytes) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low eight bits, so these two calls store the
        // PNG length low byte first, which caps it at 65535 bytes.
        record.write(png.size());
        record.write(png.size() >> 8);
        png.writeTo(record);
        for (int b : frameBytes) record.write(b);
        AnimatedSprite sprite = new AnimatedSprite();
        // Only the array form of read is cut to one byte, so readFrames passes only if it keeps
        // reading until each part it asks for is complete.
        sprite.readFrames(new ByteArrayInputStream(record.toByteArray()) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        return sprite;
    }

    /** Every one of the actions has the same frames, each lasting the given ticks. */
    private static AnimatedSprite uniform(int actions, int frames, int duration) throws Exception {
        int frameSize = 9 + 1 + 9;
        // One byte for the action count, then per action a frame-count byte and its frames;
        // uniform(21, 2, 1) makes 1 + 21 × 39 = 820 bytes.
        int[] bytes = new int[1 + actions * (1 + frames * frameSize)];
        int i = 0;
        bytes[i++] = actions;
        for (int a = 0; a < actions; a++) {
            bytes[i++] = frames;
            for (int f = 0; f < frames; f++) {
                // The first bounds byte is the frame's duration, and the byte after the nine
                // bounds bytes gives one part.
                int[] frame = {duration, 8, 30, 8, 0, 0, 0, 0, 0, 1, 0, 8, 16, 8, 14, 8, 0, 16, 0};
                System.arraycopy(frame, 0, bytes, i, frameSize);
                i += frameSize;
            }
        }
        return read(bytes);
    }

    @Test
    public void readFramesSignExtendsAndMirrorsEachPart() throws Exception {
        // The bytes 0xFE, 0x80 and 0xFD come back as -2, -128 and -3, so each byte is read as
        // signed; the last two part bytes 0x02, 0x01 form the one value 0x0102, low byte first,
        // and the seventh part value is expected as the image width 10 less 3.
        AnimatedSprite s = read(1, 1, 3, 0xFE, 5, 6, 7, 0x80, 0, 0x7F, 0, 1, 1, 0xFD, 2, 4, 1, 3, 0, 0x02, 0x01);
        assertArrayEquals(new short[]{3, -2, 5, 6, 7, -128, 0, 127, 0}, s.bounds[0][0]);
        assertArrayEquals(new short[]{1, -3, 2, 4, 1, 3, 10 - 3, 0x0102}, s.frames[0][0][0]);
    }

    @Test
    public void changeActionClampsRefusesUnfinishedAttacksAndSetsTheGroup() throws Exception {
        AnimatedSprite s = new AnimatedSprite();
        s.hitCount = 40;
        // A request of 30 lands on action 22, and after it attackStage is 2 and the gauge of 40 is
        // back to 0.
        assertTrue(s.changeAction(30, false));
        assertEquals(22, s.getAction());
        assertEquals(2, s.attackStage);
        assertEquals(0, s.hitCount);
        assertTrue(s.changeAction(-5, false));
        assertEquals(0, s.getAction());
        assertFalse(s.changeAction(0, true));

        assertTrue(s.changeAction(3, false));
        s.busy = true;
        // While busy, an unforced change fails and leaves action 3; a forced one goes through and
        // clears busy.
        assertFalse(s.changeAction(7, false));
        assertEquals(3, s.getAction());
        assertTrue(s.changeAction(7, true));
        assertFalse(s.busy);

        // Expected stateGroup for actions 0 to 22; action 14 is in group 0 although 12, 13 and 15
        // are in group 2.
        int[] groups = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 0, 2, 3, 3, 3, 3, 4, 4, 4};
        s.changeAction(22, true);
        for (int a = 0; a < groups.length; a++) {
            s.changeAction(a, true);
            assertEquals("action " + a, groups[a], s.stateGroup);
        }
    }

    @Test
    public void advanceFrameHoldsEachFrameLoopsAfterTheLastAndEndsAKnockdown() throws Exception {
        AnimatedSprite s = uniform(21, 2, 1);
        // With a duration of 1 the second frame still shows after four calls, and the fifth wraps
        // to frame 0, the first time hasLooped is true.
        for (int tick = 0; tick < 4; tick++) s.advanceFrame();
        assertEquals(1, s.getFrame());
        assertFalse(s.hasLooped());
        s.advanceFrame();
        assertEquals(0, s.getFrame());
        assertTrue(s.hasLooped());

        s.changeAction(14, true);
        for (int tick = 0; tick < 4; tick++) s.advanceFrame();
        assertEquals(14, s.getAction());
        s.advanceFrame();
        assertEquals(0, s.getAction());

        s.variant = 3;
        s.changeAction(20, true);
        for (int tick = 0; tick < 3; tick++) s.advanceFrame();
        assertEquals(8 + 7 + 5, s.posX);
    }
}
