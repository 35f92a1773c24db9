package zenradex;

/**
 * Base of the sound players: the pattern's slots are played by index, and enabled switches the
 * sound off and on.
 */
public abstract class SoundPlayer {

   protected boolean enabled = true;
   protected byte[] data = null;

   /**
    * Kind 2 is MIDI: a MidiPlayer where the device has MMAPI, else a SilentMidiPlayer.
    */
   public static SoundPlayer create(int kind) {
      // Any kind other than 2 also gets the silent player.
      if (kind == 2) {
         try {
            // Any Throwable, NoClassDefFoundError included, falls back to the silent player.
            Class.forName("javax.microedition.media.Manager");
            return new MidiPlayer();
         } catch (Throwable t) {
         }
      }
      return new SilentMidiPlayer();
   }

   public void setEnabled(boolean on) {
      enabled = on;
   }

   public void placeAt(int index, int loops) {
      place(index, loops);
   }

   public abstract void setMode(int mode);

   public abstract void setTone(int tone);

   public abstract void place(int index, int loops);

   public abstract void reset();

   public abstract void stopTrack();

   public abstract void replayTrack();

   public abstract void setPattern(int[] arr);

   public abstract void release();
}
