/*
 * Implements each SoundPlayer method shown here with an empty body, so playback, pattern loading
 * and release calls have no effect.
 */
package zenradex;

class SilentMidiPlayer extends SoundPlayer {
   protected SilentMidiPlayer() {
   }

   public void setMode(int mode) {
   }

   public void setTone(int tone) {
   }

   public void place(int index, int loops) {
   }

   public void reset() {
   }

   public void stopTrack() {
   }

   public void replayTrack() {
   }

   public void setPattern(int[] arr) {
   }

   public void release() {
   }

}
