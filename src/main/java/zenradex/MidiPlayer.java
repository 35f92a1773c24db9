/*
 * Plays MIDI tracks from a bank of 20 MMAPI players. setPattern fills the slots first; place stops
 * the track at currentIndex, starts the chosen slot and saves its index and loop count for
 * replayTrack and stopTrack. place, stopTrack and replayTrack do nothing while the inherited
 * enabled flag is false, and errors are printed, not thrown.
 */
package zenradex;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MidiPlayer extends SoundPlayer {
   private Player[] players = new Player[20];
   private int currentIndex;
   private int loopCount;

   protected MidiPlayer() {
      currentIndex = 0;
      loopCount = 1;
      for (int i=0; i<20; i++)
         players[i] = null;
   }

   /**
    * arr needs at least 20 entries; each old player is closed, entry n loads /mid/n.mid, a
    * negative entry empties the slot, and an exception ends the loop early.
    */
   public void setPattern(int[] arr) {
      Player p;
      InputStream stream;
      try {
         for (int i=0; i<20; i++) {
            if (players[i] != null)
               players[i].close();
            if (arr[i] >= 0) {
               stream = getClass().getResourceAsStream("/mid/" + arr[i] + ".mid");
               p = Manager.createPlayer(stream, "audio/midi");
               players[i] = p;
            } else {
               players[i] = null;
            }
         }
      } catch( Exception e ) {
         System.out.println( String.valueOf(e) );
      }
   }

   public void release() {
      try {
         for (int i=0; i<20; i++) {
            if (players[i] != null) {
               players[i].stop();
               players[i].close();
            }
         }
      } catch( Exception e ) {
         System.out.println( String.valueOf(e) );
      }
   }

   public void setTone(int tone) {
      if (enabled && data != null)
         return;
   }

   public void place(int index, int loops) {
      if (!enabled)
         return;
      try {
         if (players[index] == null)
            return;
      } catch( Exception e) {
         System.out.println( String.valueOf(e) );
      }
      reset();
      // MMAPI treats -1 as looping indefinitely; replayTrack reuses this -1.
      if (loops == 0)
         loops = -1;
      try {
         players[index].setLoopCount(loops);
         players[index].prefetch();
         players[index].start();
      } catch( Exception e ) {
         System.out.println( String.valueOf(e) );
      }
      currentIndex = index;
      loopCount = loops;
   }

   public void reset() {
      try {
         if (players[currentIndex] == null)
            return;
         players[currentIndex].stop();
      } catch( Exception e ) {
         System.out.println( String.valueOf(e) );
      }
   }

   public void setMode(int mode) {
      if (mode < 0)
         mode = 0;
      if (mode > 100)
         mode = 100;
   }

   public void stopTrack() {
      if (!enabled)
         return;
      reset();
   }

   public void replayTrack() {
      if (!enabled)
         return;
      place(currentIndex, loopCount);
   }
}
