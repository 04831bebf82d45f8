/*
 * Runs and draws a sprite that idles in place, turns alert when the player is near, lunges
 * diagonally down at the player, calls jumpBy on the player with 32-pixel values, and then drifts
 * back to its home point. All frames sit side by side in one image strip with their boundaries in
 * frameOffsets. frameSequences lists the frames for each state, and update sets currentFrame,
 * which paint draws with its bottom edge at y. The states are 0 idle, 1 alert, 2 returning, 3 and
 * 4 lunging right or left, 5 ending, and 6 gone; restart starts state 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImages extends Sprite {
   public static Image spriteImage;
   /**
    * The left x of each frame in the strip. Frame f spans frameOffsets[f] to frameOffsets[f + 1],
    * so frame 0 is 21 pixels wide and the last entry closes frame 10.
    */
   private static  final short[] frameOffsets = new short[]{0, 21, 38, 53, 84, 115, 142, 169, 185, 209, 237, 265};
   private static  final byte[][] frameSequences = new byte[][]{{0, 1, 2, 2, 2, 2, 1}, {3, 4, 3, 4, 3, 4}, {3, 4, 3, 4, 3, 4}, {3, 3, 3, 3}, {5, 5, 5, 5}, {7, 7, 8, 9, 10}, {0}};
   private int state;
   private int frameTimer;
   private int stateTimer;
   private int frameIndex;
   private int currentFrame;
   private int homeX;
   private int homeY;

   public SpriteImages(int pixelX, int pixelY) {
      this.state = 0;
      this.frameTimer = 0;
      this.stateTimer = 0;
      this.frameIndex = 0;
      this.currentFrame = frameSequences[this.state][this.frameIndex];
      // positions are 16.16 fixed point, centred in a 32-pixel tile
      this.x = pixelX + 16 << 16;
      this.y = pixelY + 16 << 16;
      this.homeX = this.x;
      this.homeY = this.y;
      // The tile column sets the starting phase of the idle loop; pixelX 320 gives column 10 and
      // index 10 % 7 = 3. currentFrame still holds frame 0 until the first update.
      this.frameIndex = pixelX / 32 % frameSequences[this.state].length;
   }

   public final void reset() {
   }

   public final void paint(Graphics graphics) {
      if(this.state != 6) {
         int left = 0 + (this.x >> 16) - GameWorld.cameraX;
         int bottom = 0 + (this.y >> 16) - GameWorld.cameraY;
         int top = bottom - spriteImage.getHeight();
         // Centres the frame on x; for frame 0, which is 21 wide, left moves 10 pixels.
         left -= (frameOffsets[this.currentFrame + 1] - frameOffsets[this.currentFrame] >> 1);
         // The clip is one frame wide, so drawing the whole strip shifted by the frame's offset
         // shows only that frame.
         graphics.setClip(0, 0, 176, 220);
         graphics.clipRect(left, top, frameOffsets[this.currentFrame + 1] - frameOffsets[this.currentFrame], spriteImage.getHeight());
         graphics.clipRect(0, 0, 176, 220);
         graphics.drawImage(spriteImage, left - frameOffsets[this.currentFrame], top, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * True when the player is within 48 pixels horizontally and the sprite is level with it or less
    * than 80 pixels above it. y grows downward, as paint's bottom anchoring shows.
    */
   private boolean isNearPlayer() {
      if(Stage.isGameOver()) {
         return false;
      } else {
         int dx = this.x - Stage.player.x;
         int dy = this.y - Stage.player.y;
         return dx > -3145728 && dx < 3145728 && dy <= 0 && dy > -5242880;
      }
   }

   /**
    * Returns 1 when the player is to the right and -1 when it is to the left. This holds only when
    * the player is 16 to 48 pixels away horizontally and 16 to 48 pixels lower, both ranges
    * exclusive; otherwise it returns 0.
    */
   private int sideOfPlayer() {
      if(Stage.isGameOver()) {
         return 0;
      } else {
         int distX = Math.abs(this.x - Stage.player.x);
         int distY = -(this.y - Stage.player.y);
         return distX > 1048576 && distX < 3145728 && distY > 1048576 && distY < 3145728?(this.x < Stage.player.x?1:-1):0;
      }
   }

   public final void restart() {
      this.stateTimer = 0;
      this.frameTimer = 0;
      this.frameIndex = 0;
      this.state = 5;
      this.currentFrame = frameSequences[this.state][this.frameIndex];
      SoundPlayer.play(3);
   }

   public final void update(int elapsed) {
      this.frameTimer += elapsed;
      this.stateTimer += elapsed;
      int side;
      switch(this.state) {
      case 0:
         if(this.frameTimer > 120) {
            this.frameTimer %= 120;
            ++this.frameIndex;
            if(this.frameIndex >= frameSequences[0].length) {
               this.frameIndex = 0;
            }

            // The proximity check runs only on a frame step, and at most once every 600 ms.
            if(this.stateTimer > 600) {
               this.stateTimer = 0;
               if(this.isNearPlayer()) {
                  this.state = 1;
                  this.frameIndex = 0;
                  this.frameTimer = 0;
               }
            }
         }
         break;
      case 1:
      case 2:
         if(this.frameTimer > 120) {
            this.frameTimer %= 120;
            ++this.frameIndex;
            if(this.frameIndex >= frameSequences[1].length) {
               this.frameIndex = 0;
               if(this.isNearPlayer()) {
                  // At the end of each alert loop, a nearby player inside the lunge box sends the
                  // sprite to state 4 (player on the left) or state 3 (on the right). frameIndex
                  // is already 0, and those states keep it there.
                  side = this.sideOfPlayer();
                  if(side < 0) {
                     this.state = 4;
                     this.stateTimer = 0;
                  }

                  if(side > 0) {
                     this.state = 3;
                     this.stateTimer = 0;
                  }
               }
            }

            // An 8 s timeout, checked only on the step to index 1. A returning sprite snaps home
            // and idles; an alert one idles only if the player has moved away.
            if(this.stateTimer > 8000 && this.frameIndex == 1) {
               this.stateTimer = 0;
               this.frameTimer = 0;
               this.frameIndex = 0;
               if(this.state == 2) {
                  this.x = this.homeX;
                  this.y = this.homeY;
                  this.state = 0;
               } else if(!this.isNearPlayer()) {
                  this.state = 0;
               }
            }
         }

         // state is read after the timeout above, so a sprite that has just snapped home does not
         // drift. The drift is 1048 units per ms, about 16 pixels per second, toward homeX and
         // upward.
         if(this.state == 2) {
            if(this.x < this.homeX) {
               this.x += 1048 * elapsed;
            } else {
               this.x -= 1048 * elapsed;
            }

            this.y -= 1048 * elapsed;
         }
         break;
      case 3:
         // 4194 units per ms is about 64 pixels per second, down and to the right.
         this.x += 4194 * elapsed;
         this.y += 4194 * elapsed;
         if(this.stateTimer > 500) {
            this.stateTimer = 6000;
            this.frameTimer = 0;
            // After 0.5 s the sprite is placed 32 pixels right of and below home and goes back
            // through state 2. stateTimer starts at 6000, so that state's 8 s timeout comes 2 s
            // later.
            this.x = this.homeX + 2097152;
            this.y = this.homeY + 2097152;
            this.state = 2;
            Stage.player.jumpBy(32, 32);
         }
         break;
      case 4:
         this.x -= 4194 * elapsed;
         this.y += 4194 * elapsed;
         if(this.stateTimer > 500) {
            this.stateTimer = 6000;
            this.frameTimer = 0;
            // Mirrors state 3: the sprite ends left of home and jumpBy gets -32 horizontally.
            this.x = this.homeX - 2097152;
            this.y = this.homeY + 2097152;
            this.state = 2;
            Stage.player.jumpBy(-32, 32);
         }
         break;
      case 5:
         if(this.frameTimer > 120) {
            this.frameTimer %= 120;
            ++this.frameIndex;
            // After frames 7, 7, 8, 9 and 10 the sprite moves to state 6, which paint skips.
            if(this.frameIndex >= frameSequences[5].length) {
               this.stateTimer = 0;
               this.frameTimer = 0;
               this.frameIndex = 0;
               this.state = 6;
            }
         }
         break;
      case 6:
         // While gone, the sprite is held at 0,0 with both timers cleared on every update.
         this.stateTimer = 0;
         this.frameTimer = 0;
         this.y = 0;
         this.x = 0;
      }

      this.currentFrame = frameSequences[this.state][this.frameIndex];
   }
}
