/*
 * Tracks per-key input for codes -128 to 127, stored in 256 slots after adding 128, and loads raw
 * resources and images. Input handlers record raw up/down with setPressed, then updateAll, called
 * once per poll with a timestamp, passes those flags through updateKey, which keeps a press count,
 * a release time and a tap state per slot. Query methods such as isPressed, isPressedAgain and
 * isRepeatTick read what the last updateAll left. All state sits in static arrays shared by every
 * caller, and clearAll resets them together.
 */
package zenradex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class KeyState {
    
    /**
     * Digit, hash and star codes are character values ('0' is 48), so '0' lands in slot 176.
     */
    public static final int digit0 = '0';
    public static final int digit1 = '1';
    public static final int digit2 = '2';
    public static final int digit3 = '3';
    public static final int digit4 = '4';
    public static final int digit5 = '5';
    public static final int digit6 = '6';
    public static final int digit7 = '7';
    public static final int digit8 = '8';
    public static final int digit9 = '9';
    
    public static final int hashKey = '#';
    public static final int starKey = '*';
    
    /**
     * These equal the MIDP Canvas game action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8,
     * GAME_A to GAME_D 9 to 12); updateAll polls only the first five.
     */
    public static final int upKey = 1;
    public static final int downKey = 6;
    public static final int leftKey = 2;
    public static final int rightKey = 5;
    public static final int fireKey = 8;
    public static final int keyCode9 = 9;
    public static final int keyCode10 = 10;
    public static final int keyCode11 = 11;
    public static final int keyCode12 = 12;
    
    public static final int keyCode1Alt = 1;
    public static final int keyCode6Alt = 6;
    public static final int keyCode2Alt = 2;
    public static final int keyCode5Alt = 5;
    public static final int keyCode8Alt = 8;
    
    public static final int hashKeyAlt = '#';
    public static final int starKeyAlt = '*';
    public static final int starKeyCode = 42;
    public static final int hashKeyCode = 35;

    
    
    private static KeyState instance = new KeyState();

    /**
     * Added to every key code before indexing; a sum outside 0 to 255 is ignored by the setters
     * and reads as false from the queries.
     */
    static final int stateOffset = 128;
    static final int stateCount = 256;

    /**
     * Release time per slot: 0 while the key is down or never seen up, otherwise the poll time at
     * which it was first seen up.
     */
    public static long[] pressTimes = new long[stateCount];
    /**
     * Tap state: 0 idle, 1 first press, 2 a press within 90 time units of the last release;
     * prevStates keeps the last state through a release, counts the consecutive down polls.
     */
    public static byte[] states = new byte[stateCount];
    public static byte[] prevStates = new byte[stateCount];
    public static byte[] counts = new byte[stateCount];

    /**
     * Indexed by prevStates: from 0 a press gives 1, from 1 or 2 it gives 2, so a third quick tap
     * stays at 2.
     */
    public static byte[] transitions = new byte[] { 1, 2, 2, 2 };

    public static boolean[] pressedFlags = new boolean[stateCount];
    public static boolean[] changedFlags = new boolean[stateCount];
    
    private KeyState() {
    }
    
    public static void clearAll() {
        for (int i = 0; i < stateCount; i++) {
            states[i] = 0;
            pressTimes[i] = 0;
            prevStates[i] = 0;
            counts[i] = 0;
            pressedFlags[i] = false;
            changedFlags[i] = false;
        }
    }
    
    public static void init() {
    }
    
    /**
     * Copies the resource through a 256-byte buffer; a missing resource gives a null stream, the
     * read throws, and null is returned as for any failure.
     */
    public static byte[] loadResource(String resName) {
        byte[] buf = null;
        try {
            InputStream stream = instance.getClass().getResourceAsStream(resName);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] tmp = new byte[256];
            int count = 0;
            while ((count = stream.read(tmp)) != -1) {
                outStream.write(tmp, 0, count);
            }
            buf = outStream.toByteArray();
            outStream.close();
            stream.close();
        } catch (Exception e) {
        }
        return buf;
    }
    
    public static Image loadImage(String resName) {
        try {
            return Image.createImage(resName);
        } catch (Exception e) {
            return null;
        }
    }
    
    
    static void clearFlags() {
        for (int i = 0; i < stateCount; i++) {
            changedFlags[i] = false;
            pressedFlags[i] = false;
        }
    }
    
    /**
     * Returns the consecutive-down count. The first up poll only records the release time, so the
     * state stays readable one more poll; the next up poll clears it and, past 90 time units,
     * forgets prevStates. Example: release at 1000, press at 1050 with prevStates 1 gives state 2.
     */
    static int updateKey(long time, int code, boolean pressed) {
        int idx = code + stateOffset;
        if (idx < 256 && idx >= 0) {
            if (!pressed) {
                counts[idx] = 0;
                if (pressTimes[idx] == 0) {
                    pressTimes[idx] = time;
                } else {
                    states[idx] = 0;
                    if (time - pressTimes[idx] > 90) {
                        prevStates[idx] = 0;
                    }
                }
            } else {
                // A nonzero release time marks the first down poll after being up, so the state
                // advances and the count restarts.
                if (pressTimes[idx] != 0) {
                    states[idx] = transitions[prevStates[idx]];
                    prevStates[idx] = states[idx];
                    counts[idx] = 0;
                }
                counts[idx] = (byte) (counts[idx] + 1);
                pressTimes[idx] = 0;
                // After 33 consecutive down polls the raw flags are cleared, so the next updateAll
                // sees the key up unless setPressed marks it down again.
                if (counts[idx] > 32) {
                    pressedFlags[idx] = false;
                    changedFlags[idx] = false;
                }
            }
            return counts[idx];
        } else
            return 0;
    }
    
    public static void setPressed(int code, boolean pressed) {
        if (code + stateOffset < stateCount && code + stateOffset >= 0)
            pressedFlags[code + stateOffset] = pressed;
    }
    
    public static void setChanged(int code, boolean changed) {
        if (code + stateOffset < stateCount && code + stateOffset >= 0)
            changedFlags[code + stateOffset] = changed;
    }
    
    /**
     * Clears the raw down flag only for slots marked changed; clearFlags clears both arrays
     * everywhere.
     */
    public static void flushChanged() {
        for (int i = 0; i < stateCount; i++) {
            if (changedFlags[i]) {
                changedFlags[i] = false;
                pressedFlags[i] = false;
            }
        }
    }
    
    /**
     * Codes 9 to 12 and all other slots are never advanced here, so their queries keep their last
     * state.
     */
    public static void updateAll(long time) {
        updateKey(time, digit0, pressedFlags[digit0 + stateOffset]);
        updateKey(time, digit1, pressedFlags[digit1 + stateOffset]);
        updateKey(time, digit2, pressedFlags[digit2 + stateOffset]);
        updateKey(time, digit3, pressedFlags[digit3 + stateOffset]);
        updateKey(time, digit4, pressedFlags[digit4 + stateOffset]);
        updateKey(time, digit5, pressedFlags[digit5 + stateOffset]);
        updateKey(time, digit6, pressedFlags[digit6 + stateOffset]);
        updateKey(time, digit7, pressedFlags[digit7 + stateOffset]);
        updateKey(time, digit8, pressedFlags[digit8 + stateOffset]);
        updateKey(time, digit9, pressedFlags[digit9 + stateOffset]);
        updateKey(time, hashKey, pressedFlags[hashKey + stateOffset]);
        updateKey(time, starKey, pressedFlags[starKey + stateOffset]);
        
        updateKey(time, upKey, pressedFlags[upKey + stateOffset]);
        updateKey(time, downKey, pressedFlags[downKey + stateOffset]);
        updateKey(time, leftKey, pressedFlags[leftKey + stateOffset]);
        updateKey(time, rightKey, pressedFlags[rightKey + stateOffset]);
        updateKey(time, fireKey, pressedFlags[fireKey + stateOffset]);
    }
    
    public static boolean anyChanged() {
        for (int i = 0; i < stateCount; i++) {
            if (changedFlags[i])
                return true;
        }
        return false;
    }
    
    public static boolean hasRepeat(int period) {
        // Scans the key codes -64 to 127, slots 64 to 255.
        for (int i = -(stateCount / 4); i < stateCount / 2; i++) {
            if (isRepeatTickAt(i, period))
                return true;
        }
        return false;
    }


    /**
     * isPressed means a first press, isHeld a quick re-tap, isActive either; all stay true for one
     * up poll after release.
     */
    public static boolean isPressed(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return (states[code + stateOffset] & 0x0f) == 1;
    }
    
    public static boolean isHeld(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return (states[code + stateOffset] & 0x0f) > 1;
    }
    
    /**
     * True only on the first down poll; isPressedOnce and isPressedAgain split that poll by tap
     * state.
     */
    public static boolean isJustPressed(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return counts[code + stateOffset] == 1;
    }
    
    public static boolean isPressedOnce(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return counts[code + stateOffset] == 1 && (states[code + stateOffset] & 0x0f) == 1;
    }
    
    public static boolean isPressedAgain(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return counts[code + stateOffset] == 1 && (states[code + stateOffset] & 0x0f) == 2;
    }
    
    public static boolean isActive(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return (states[code + stateOffset] & 0x0f) != 0;
    }
    
    /**
     * The byte is sign-extended before masking, so bit 14 is set exactly when the stored state is
     * negative.
     */
    public static boolean hasFlag(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return (states[code + stateOffset] & 0x4000) != 0;
    }
    
    /**
     * Counts 1, 6, 9 and 12 fire; 2 to 5 do not.
     */
    public static boolean isRepeatTick(int code) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        return counts[code + stateOffset] == 1 || counts[code + stateOffset] > 3
                && counts[code + stateOffset] % 3 == 0;
    }
    
    public static boolean isRepeatTickAt(int code, int period) {
        if (code + stateOffset < 0 || code + stateOffset >= stateCount)
            return false;
        // Same pattern with the given period; a period of 0 divides by zero once counts is above 0
        // but not 1.
        return counts[code + stateOffset] == 1 || counts[code + stateOffset] > period
                && counts[code + stateOffset] % period == 0;
    }
}
