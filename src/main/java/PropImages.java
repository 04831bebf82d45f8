/*
 * Runs a map prop that stays hidden, then appears and idles. When the player comes close, it plays
 * a two-frame action that passes the player a point 64 pixels to the side, then hides while a map
 * cell counts down. update moves through states 0 hidden, 1 idle, 2 and 3 acting toward the right
 * or left, and 4 cool-down, and sets animFrame, which paint uses to pick a rectangle from
 * frameRects. paint draws nothing in states 0 and 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PropImages extends Sprite {
   public static Image spriteImage;
   /**
    * Four shorts per frame give source x, source y, width and height. Frames 0 to 3 are idle, 4
    * and 5 the action, and 6 the extra part drawn with frame 5.
    */
   private static  final short[] frameRects = new short[]{0, 8, 6, 12, 0, 8, 18, 12, 18, 8, 26, 12, 13, 8, 16, 12, 41, 0, 34, 26, 75, 0, 31, 26, 106, 6, 21, 20};
   private int state = 0;
   private int animFrame;
   private int frameTimer;
   private int stateTimer;

   public PropImages(int pixelX, int pixelY) {
      this.x = pixelX + 16 << 16;
      this.y = pixelY + 16 << 16;
   }

   public final void reset() {
   }

   public final void paint(Graphics graphics) {
      if(this.state != 0 && this.state != 4) {
         int rectIndex = this.animFrame << 2;
         short srcX = frameRects[rectIndex];
         short srcY = frameRects[rectIndex + 1];
         short width = frameRects[rectIndex + 2];
         short height = frameRects[rectIndex + 3];
         // x and y are the prop's centre, and the frame is centred on them.
         int drawX = 0 - GameWorld.cameraX + (this.x >> 16) - (width >> 1);
         int drawY = 0 - GameWorld.cameraY + (this.y >> 16) - (height >> 1);
         graphics.setClip(0, 0, 176, 220);
         graphics.clipRect(drawX, drawY, width, height);
         graphics.clipRect(0, 0, 176, 220);
         // State 3 faces the other way, so it draws the region mirrored instead of shifting the
         // whole image under the clip.
         if(this.state == 3) {
            graphics.drawRegion(spriteImage, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawImage(spriteImage, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
         }

         // the last frame also draws the following rectangle as an extra part
         if(this.animFrame == 5) {
            if(this.state != 3) {
               // Take frame 5 (width 31) with frame 6 (width 21, height 20). Unmirrored, the part
               // starts at body left + 31 - 4 = body left + 27, overlapping the body by 4 pixels.
               // Mirrored, it starts at body left + 4 - 21, so its right edge sits 4 pixels inside
               // the body. Its top is 18 pixels above the body's top, which leaves 2 pixels of
               // overlap.
               drawX += width;
            }

            int extraIndex = this.animFrame + 1 << 2;
            short extraSrcX = frameRects[extraIndex];
            short extraSrcY = frameRects[extraIndex + 1];
            short extraWidth = frameRects[extraIndex + 2];
            short extraHeight = frameRects[extraIndex + 3];
            if(this.state == 3) {
               drawX += 4 - extraWidth;
            } else {
               drawX -= 4;
            }

            int extraY = drawY + (2 - extraHeight);
            graphics.setClip(0, 0, 176, 220);
            graphics.clipRect(drawX, extraY, extraWidth, extraHeight);
            graphics.clipRect(0, 0, 176, 220);
            if(this.state == 3) {
               graphics.drawRegion(spriteImage, extraSrcX, extraSrcY, extraWidth, extraHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, extraY, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(spriteImage, drawX - extraSrcX, extraY - extraSrcY, Graphics.TOP | Graphics.LEFT);
            }
         }

         graphics.setClip(0, 0, 176, 220);
      }
   }

   public final void update(int elapsed) {
      this.frameTimer += elapsed;
      this.stateTimer += elapsed;
      switch(this.state) {
      case 0:
         // The prop appears after 2.5 s hidden.
         if(this.frameTimer > 2500) {
            this.state = 1;
            this.stateTimer = 0;
            this.frameTimer = 0;
         }
         break;
      case 1:
         // Idle lasts at most 5 s. Resetting both timers here keeps the checks below from firing
         // in the same call.
         if(this.stateTimer > 5000) {
            this.state = 0;
            this.stateTimer = 0;
            this.frameTimer = 0;
         }

         // After 1.6 s of idle, a player within 16 pixels vertically and 48 horizontally starts
         // the action. It is state 2 when the player is to the right, otherwise state 3, which
         // paint mirrors.
         if(this.stateTimer > 1600 && !Stage.isGameOver() && Math.abs(this.y - Stage.player.y) < 1048576 && Math.abs(this.x - Stage.player.x) < 3145728) {
            if(this.x < Stage.player.x) {
               this.state = 2;
               this.animFrame = 4;
               this.frameTimer = 0;
               return;
            }

            this.state = 3;
            this.animFrame = 4;
            this.frameTimer = 0;
            return;
         }

         if(this.frameTimer > 800) {
            ++this.animFrame;
            // The parity of frameTimer can add a second step. With a frameTimer of 801, frame 1
            // goes to 3, and frame 3 goes to 5, which wraps to 0, so idle frames stay within 0 to
            // 3.
            this.animFrame += this.frameTimer & 1;
            this.frameTimer %= 800;
            if(this.animFrame >= 4) {
               this.animFrame = 0;
            }
         }
         break;
      case 2:
      case 3:
         if(this.frameTimer > 200) {
            this.frameTimer %= 200;
            ++this.animFrame;
            // After frames 4 and 5, 200 ms each, Stage.player.launch gets a point 64 pixels
            // (4194304 in 16.16) to the side at the prop's height, and the cell under the prop is
            // set to -1.
            if(this.animFrame >= 6) {
               if(this.state == 2) {
                  Stage.player.launch(this.x + 4194304, this.y);
               } else {
                  Stage.player.launch(this.x - 4194304, this.y);
               }

               this.state = 4;
               this.stateTimer = 0;
               this.frameTimer = 0;
               this.animFrame = 0;
               GameWorld.instance.setCell(this.x >> 16, this.y >> 16, (byte)-1);
            }
         }
         break;
      case 4:
         if(this.frameTimer > 200) {
            this.frameTimer %= 200;
            byte cell;
            // Every 200 ms a negative cell steps -1, -2, -3 and then goes to 0. A cell that is no
            // longer negative is left alone.
            if((cell = GameWorld.instance.getCell(this.x >> 16, this.y >> 16)) < 0) {
               --cell;
               if(cell >= -3) {
                  GameWorld.instance.setCell(this.x >> 16, this.y >> 16, cell);
               } else {
                  GameWorld.instance.setCell(this.x >> 16, this.y >> 16, (byte)0);
               }
            }
         }

         // After 5 s the prop goes back to hidden, and its cell is set to 0 whatever it holds.
         if(this.stateTimer > 5000) {
            this.state = 0;
            this.stateTimer = 0;
            this.frameTimer = 0;
            this.animFrame = 0;
            GameWorld.instance.setCell(this.x >> 16, this.y >> 16, (byte)0);
         }
      }

   }
}
