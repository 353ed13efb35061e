// Stand-in for the phone's Nokia sound device: plays nothing.
// It only keeps the tune and whether it was last told to play or stop.
package com.nokia.mid.sound;

public class Sound {
   private final byte[] data;
   private final int type;
   private boolean playing;

   public Sound(byte[] data, int type) {
      this.data = data;
      this.type = type;
   }

   public void play(int loops) {
      playing = true;
   }

   public void stop() {
      playing = false;
   }
}
