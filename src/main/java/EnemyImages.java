/*
 * Draws and runs an enemy that idles, turns toward the player, plays an attack sequence that calls
 * die on the player, and can be shifted one tile and sunk out of play. Each frame is four shorts
 * in frameRects that index one shared spriteImage, and frameSequences holds one frame list per
 * state: 0 idle, 1 attack, 2 sinking. update advances frameIndex in 240 ms steps and sets
 * currentFrame, which paint reads back and draws with its bottom edge at y, mirrored when facing
 * right. moveAwayFromWalls and startSinking switch to state 2, and at its end active is cleared
 * and the position zeroed, so paint and update stop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyImages extends Sprite {
   public static Image spriteImage;
   /**
    * Four shorts per frame give source x, source y, width and height in spriteImage, for ten
    * frames. Frame 9 is used only as the extra part drawn with frame 3.
    */
   private static  final short[] frameRects = new short[]{0, 0, 33, 24, 33, 0, 33, 24, 66, 0, 36, 24, 0, 24, 36, 24, 36, 24, 33, 24, 69, 24, 36, 24, 105, 0, 26, 19, 105, 20, 32, 28, 137, 4, 40, 44, 137, 0, 21, 4};
   /**
    * Added to the frame width before halving when centring, so a larger value moves the frame
    * further left.
    */
   private static  final byte[] xOffsets = new byte[]{3, 3, 4, 4, 3, 4, 0, 2, -6, 0};
   /**
    * Indexed by state, then by frameIndex; each entry is a frame number into frameRects.
    */
   private static  final short[][] frameSequences = new short[][]{{0, 0, 0, 1, 1, 1}, {2, 3, 2, 4, 5, 1, 1, 1}, {8, 6, 6, 7, 7, 6, 6, 7, 6}};
   private int state;
   private int frameIndex;
   private int currentFrame;
   private int timer;
   private boolean active;
   private boolean facingLeft;

   EnemyImages(int pixelX, int pixelY) {
      this.state = 0;
      this.frameIndex = 0;
      this.currentFrame = frameSequences[this.state][this.frameIndex];
      this.timer = 0;
      this.active = true;
      this.facingLeft = true;
      // Positions are 16.16 fixed point and start at the centre of the 32-pixel tile whose corner
      // is given.
      this.x = pixelX + 16 << 16;
      this.y = pixelY + 16 << 16;
      this.frameIndex = 0;
      this.timer = 0;
      this.state = 0;
   }

   public final void reset() {
   }

   public final void paint(Graphics graphics) {
      if(this.currentFrame >= 0 && this.active) {
         // x is the horizontal centre and y the bottom edge, both in screen pixels once the camera
         // is subtracted.
         int centerX = 0 + (this.x >> 16) - GameWorld.cameraX;
         int bottom = 0 + (this.y >> 16) - GameWorld.cameraY;
         graphics.setClip(0, 0, 176, 220);
         this.currentFrame = frameSequences[this.state][this.frameIndex];
         short srcX = frameRects[this.currentFrame << 2];
         short srcY = frameRects[(this.currentFrame << 2) + 1];
         short width = frameRects[(this.currentFrame << 2) + 2];
         int height = frameRects[(this.currentFrame << 2) + 3];
         // For frame 0 (width 33, offset 3) this gives (3 + 33) >> 1 = 18, so when facing left the
         // frame starts 20 pixels left of the centre.
         int drawX = centerX - (xOffsets[this.currentFrame] + width >> 1);
         if(this.facingLeft) {
            drawX -= 2;
         } else {
            drawX += 2;
         }

         // While sinking, the frame is drawn 16 pixels lower. The same 16 is taken off again
         // below, so the extra part keeps the unshifted bottom.
         if(this.state == 2) {
            bottom += 16;
         }

         int drawY = bottom - height;
         // The clip limits drawing to the frame's rectangle inside the 176 by 220 screen, so
         // drawing the whole image shifted by the source corner shows only this frame.
         graphics.clipRect(drawX, drawY, width, height);
         graphics.clipRect(0, 0, 176, 220);
         if(this.facingLeft) {
            graphics.drawImage(spriteImage, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
         } else {
            // Facing right, drawRegion draws the frame mirrored instead.
            graphics.drawRegion(spriteImage, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }

         bottom = drawY + height;
         if(this.state == 2) {
            bottom -= 16;
         }

         // frame 3 carries an extra part drawn beside the body
         if(this.currentFrame == 3) {
            graphics.setClip(0, 0, 176, 220);
            // Entries 36 to 39 are frame 9's rectangle. Facing left, it ends at the body's left
            // edge. Facing right, it starts frameRects[14] pixels past drawX; that entry is frame
            // 3's width of 36, so the part starts at the body's right edge.
            srcX = frameRects[36];
            srcY = frameRects[37];
            width = frameRects[38];
            height = frameRects[39];
            if(this.facingLeft) {
               centerX = drawX - width;
            } else {
               centerX = drawX + frameRects[14];
            }

            // The part's top sits 13 pixels above the body's unshifted bottom.
            drawY = bottom - 13;
            graphics.clipRect(centerX, drawY, width, height);
            graphics.clipRect(0, 0, 176, 220);
            if(this.facingLeft) {
               graphics.drawImage(spriteImage, centerX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawRegion(spriteImage, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, centerX, drawY, Graphics.TOP | Graphics.LEFT);
            }
         }

         graphics.setClip(0, 0, 176, 220);
      }
   }

   /**
    * Returns -1 and faces left when the player is to the left, and 1 and faces right when the
    * player is to the right or at the same x. It returns 0 with facing unchanged when the game is
    * over, there is no player, or the player is outside a box reaching 48 pixels to each side, 16
    * pixels above and 28 below.
    */
   private int checkPlayerDirection() {
      if(!Stage.isGameOver() && Stage.player != null) {
         int dy = this.y - Stage.player.y;
         int dx = this.x - Stage.player.x;
         if(-1835008 <= dy && dy <= 1048576 && -3145728 <= dx && dx <= 3145728) {
            this.facingLeft = dx > 0;
            return this.facingLeft?-1:1;
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   public final void update(int elapsed) {
      if(this.active) {
         // Each call takes at most one 240 ms step, however large elapsed is, because the modulo
         // keeps only the remainder.
         this.timer += elapsed;
         int direction;
         switch(this.state) {
         case 0:
            if(this.timer >= 240) {
               this.timer %= 240;
               ++this.frameIndex;
               if(this.frameIndex >= frameSequences[this.state].length) {
                  this.frameIndex = 0;
                  // At the end of each idle cycle the enemy turns toward the player, and keeps its
                  // facing when both x values are equal.
                  if(Stage.player.x != this.x) {
                     this.facingLeft = Stage.player.x < this.x;
                  }
               }
            }

            // Either nonzero result starts the attack from its first frame; checkPlayerDirection
            // has already set the facing.
            if((direction = this.checkPlayerDirection()) < 0) {
               this.timer = 0;
               this.frameIndex = 0;
               this.state = 1;
            } else if(direction > 0) {
               this.timer = 0;
               this.frameIndex = 0;
               this.state = 1;
            }
            break;
         case 1:
            if(this.timer >= 240) {
               this.timer %= 240;
               // The check runs before the step, so die fires once, about 720 ms into state 1
               // (three 240 ms steps).
               if(this.frameIndex == 2 && !Stage.isGameOver()) {
                  Stage.player.die();
               }

               ++this.frameIndex;
               // After the eighth attack step the enemy goes back to idle.
               if(this.frameIndex >= frameSequences[this.state].length) {
                  this.timer = 0;
                  this.frameIndex = 0;
                  this.state = 0;
               }
            }
            break;
         case 2:
            if(this.timer >= 240) {
               this.timer %= 240;
               ++this.frameIndex;
               // Nine steps of 240 ms, about 2.2 s, after sinking starts, the enemy is deactivated
               // and moved to 0,0.
               if(this.frameIndex >= frameSequences[this.state].length) {
                  this.timer = 0;
                  this.frameIndex = 0;
                  this.state = 0;
                  this.active = false;
                  this.y = 0;
                  this.x = 0;
               }
            }
         }

         // Keeps currentFrame in step with state and frameIndex so that paint draws the matching
         // frame.
         this.currentFrame = frameSequences[this.state][this.frameIndex];
      }
   }

   /**
    * Tries four tiles in order: left, right, down-left, down-right. A tile qualifies when the map
    * point is open and Sprite.spriteAt returns null for it, and the left and right moves also need
    * the tile beyond it to return null; >> 5 turns pixels into 32-pixel tile indexes. The first
    * tile that qualifies moves the enemy 32 pixels (2097152 in 16.16) along each needed axis, sets
    * the facing and starts sinking.
    */
   public final void moveAwayFromWalls() {
      int checkX = (this.x >> 16) - 32;
      int checkY = this.y >> 16;
      if(GameWorld.instance.isOpen(checkX, checkY) && Sprite.spriteAt(checkX >> 5, checkY >> 5, this) == null && Sprite.spriteAt(checkX - 32 >> 5, checkY >> 5, this) == null) {
         this.facingLeft = true;
         this.x -= 2097152;
         this.startSinking();
      } else {
         checkX = (this.x >> 16) + 32;
         if(GameWorld.instance.isOpen(checkX, checkY) && Sprite.spriteAt(checkX >> 5, checkY >> 5, this) == null && Sprite.spriteAt(checkX + 32 >> 5, checkY >> 5, this) == null) {
            this.facingLeft = false;
            this.x += 2097152;
            this.startSinking();
         } else {
            checkY = (this.y >> 16) + 32;
            checkX = (this.x >> 16) - 32;
            if(GameWorld.instance.isOpen(checkX, checkY) && Sprite.spriteAt(checkX >> 5, checkY >> 5, this) == null) {
               this.facingLeft = true;
               this.y += 2097152;
               this.x -= 2097152;
               this.startSinking();
            } else {
               checkX = (this.x >> 16) + 32;
               if(GameWorld.instance.isOpen(checkX, checkY) && Sprite.spriteAt(checkX >> 5, checkY >> 5, this) == null) {
                  this.facingLeft = false;
                  this.y += 2097152;
                  this.x += 2097152;
                  this.startSinking();
               } else {
                  // With no tile free, the enemy is removed at once, as the end of sinking does,
                  // and sound 3 still plays.
                  this.timer = 0;
                  this.frameIndex = 0;
                  this.state = 0;
                  this.active = false;
                  this.y = 0;
                  this.x = 0;
                  SoundPlayer.play(3);
               }
            }
         }
      }
   }

   /**
    * Restarts the sinking sequence at its first frame and plays sound 3. update then removes the
    * enemy when the sequence ends.
    */
   final void startSinking() {
      this.timer = 0;
      this.state = 2;
      this.frameIndex = 0;
      this.currentFrame = frameSequences[this.state][this.frameIndex];
      SoundPlayer.play(3);
   }
}
