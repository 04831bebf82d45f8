/*
 * Plays one sound at a time through a singleton made on demand, holding one MIDP media player per
 * entry in soundNames. It remembers where a running sound was stopped so that it can restart from
 * there. The static methods do nothing until ensureInstance has run. pause and resume go through
 * stopCurrent and resumeCurrent, and all of them share volume: 0 means disabled, so nothing starts
 * and nothing resumes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   public static  SoundPlayer instance = null;
   private  Player[] players;
   private  int currentIndex = -1;
   private static int volume;
   private static  int pausedIndex;
   private static long pausedTime;
   /**
    * soundTypes picks the suffix here and the MIME type in loadPlayer. Every entry is 0, so each
    * sound loads as a MIDI file.
    */
   private static  final String[] fileSuffixes = { ".mid", ".wav" };
   private static  final String[] soundNames = { "menu", "bonus", "die", "hit", "win", "los" };
   private static  final int[] soundTypes = { 0, 0, 0, 0, 0, 0 };

   static final void ensureInstance() {
      if(instance == null) {
         instance = new SoundPlayer();
      }

   }

   static final boolean isEnabled() {
      return volume != 0;
   }

   static final void enable() {
      volume = 60;
      resume();
   }

   static final void disable() {
      // Pausing before volume is zeroed still records a running sound, so that enable can resume
      // it later.
      pause();
      volume = 0;
   }

   public static final void pause() {
      if(instance != null) {
         instance.stopCurrent();
      }

   }

   public static final void play(int index) {
      if(instance != null) {
         instance.playIndex(index);
      }

   }

   public static final void resume() {
      if(instance != null) {
         instance.resumeCurrent();
      }

   }

   private SoundPlayer() {
      this.players = new Player[soundNames.length];

      // only the first sound (menu music) loops forever
      for(int i = 0; i < this.players.length; ++i) {
         // A sound whose resource is missing or fails to load leaves a null slot, and playIndex
         // and stopCurrent skip null slots.
         this.players[i] = this.loadPlayer("/" + soundNames[i] + fileSuffixes[soundTypes[i]], soundTypes[i], i == 0?-1:1);
      }

   }

   /**
    * Returns null when the resource is absent or any step throws. Otherwise it returns a realized
    * player with the loop count set, where -1 repeats without end.
    */
   private final Player loadPlayer(String path, int type, int loopCount) {
      Player player = null;
      InputStream in;
      if((in = this.getClass().getResourceAsStream(path)) != null) {
         try {
            if((player = Manager.createPlayer(in, type == 0?"audio/midi":"audio/x-wav")) != null) {
               player.realize();
            }
            player.setLoopCount(loopCount);
         } catch (Exception e) {
            System.out.println("wrong sound:" + path);
            e.printStackTrace();
            player = null;
         }
      }

      return player;
   }

   private void playIndex(int index) {
      if(this.players != null && index >= 0 && index < this.players.length && this.players[index] != null) {
         try {
            // Asking for the sound that is already running does nothing. Asking for a different
            // one first stops and releases the current player.
            if(this.currentIndex == index) {
               if(this.players[index].getState() == Player.STARTED) {
                  return;
               }
            } else {
               this.stopCurrent();
            }

            this.currentIndex = index;
            VolumeControl control;
            // The level is applied even when volume is 0; the player then becomes current without
            // being started.
            if((control = (VolumeControl)this.players[index].getControl("VolumeControl")) != null) {
               control.setLevel(volume);
            }

            if(volume > 0) {
               this.players[index].prefetch();
               this.players[index].start();
               return;
            }

            return;
         } catch (Exception e) {
            // After a failure nothing is current, so later pause and resume calls skip this
            // player.
            this.currentIndex = -1;
            e.printStackTrace();
            return;
         }
      }
   }

   private void stopCurrent() {
      if(this.players != null && this.currentIndex >= 0 && this.players[this.currentIndex] != null) {
         try {
            if(this.players[this.currentIndex].getState() == Player.STARTED) {
               // Only a player that was running is remembered for resume. An unknown media time
               // is stored as 0.
               pausedIndex = this.currentIndex;
               pausedTime = this.players[this.currentIndex].getMediaTime();
               if(pausedTime == Player.TIME_UNKNOWN) {
                  pausedTime = 0L;
               }
            } else {
               pausedIndex = -1;
            }

            // stop followed by deallocate releases the player, and resumeCurrent prefetches again
            // before starting.
            if(this.players[this.currentIndex].getState() != Player.CLOSED) {
               this.players[this.currentIndex].stop();
               this.players[this.currentIndex].deallocate();
               return;
            }

         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }
   }

   private void resumeCurrent() {
      if(pausedIndex >= 0) {
         // Resumes only when stopCurrent found a player running and sound is enabled. It restarts
         // currentIndex at the stored media time, then clears pausedIndex so that a second resume
         // does nothing.
         if(this.players != null && this.currentIndex >= 0 && this.currentIndex < this.players.length && this.players[this.currentIndex] != null && volume > 0) {
            try {
               VolumeControl control;
               if((control = (VolumeControl)this.players[this.currentIndex].getControl("VolumeControl")) != null) {
                  control.setLevel(volume);
               }

               if(this.players[this.currentIndex].getState() != Player.CLOSED) {
                  this.players[this.currentIndex].prefetch();
                  this.players[this.currentIndex].setMediaTime(pausedTime);
                  this.players[this.currentIndex].start();
               }

               pausedIndex = -1;
               return;
            } catch (Exception e) {
               // A failed resume releases the player and forgets both the current and the paused
               // sound.
               if(this.players[this.currentIndex].getState() != Player.CLOSED) {
                  this.players[this.currentIndex].deallocate();
               }

               this.currentIndex = -1;
               pausedIndex = -1;
               e.printStackTrace();
            }
         }

      }
   }

   static {
      // A pausedIndex of -1 means there is nothing to resume.
      volume = 60;
      pausedIndex = -1;
      pausedTime = -1L;
   }
}
