/*
 * Runs one level. restart marks the screen as loading and starts a thread whose run loads any
 * missing images, builds the level through GameWorld.spawnObjects and then clears loading. Until
 * then paint shows a progress percentage and update ignores input. After that, update drives the
 * world, sprites and player each tick and switches among text reading, pause, pause menu, game
 * over and level complete. paint draws whatever that state needs over the map. Static fields such
 * as textShown, level and stage are shared with the sprites, which call showText and read
 * textShown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadScreen implements Runnable
{

	static GameWorld world = null;

	static Stage stage = null;

	/**
	 * Set by showText; while it is true, update routes keys to handleTextKeys instead of the
	 * player.
	 */
	static boolean textShown = false;

	static String[] textLines = null;

	static int textTime = 0;

	static int textScroll = 0;

	/**
	 * Raised by showLevelComplete to one past the finished level; the level < 9 test keeps it at
	 * most 9.
	 */
	static int highestLevel = 0;

	static int level = 0;

	private boolean gameOver = false;

	private boolean levelComplete = false;

	private boolean paused = false;

	private boolean menuShown = false;

	private String[] menuLines;

	private boolean loading = false;

	static Image digitsImage;

	static Image resultImage;

	static Image pauseImage;

	// x offsets of the glyphs in the digits strip
	static final byte[] digitOffsets = {
		0, 6, 11, 18, 24, 31, 38, 44, 51, 57, 63, 67, 78
	};

	static long elapsed;

	static String resultText;

	static LoadScreen instance;

	static int progress;

	public LoadScreen(int startLevel)
	{
		instance = this;
		world = GameWorld.instance;
		level = startLevel;
		restart();
	}

	public final void run()
	{
		progress = 0;
		resultImage = null;
		stage = null;
		// Drops the old level's sprites and player reference before requesting garbage collection
		// and yielding to other threads.
		Sprite.clearAll();
		System.gc();
		for (int i = 0; i < 10; i++) Thread.yield();
		progress = 1;
		// Each image is loaded only while still null, so later restarts skip straight past the
		// ones already held.
		if (StageImages.image == null)
			StageImages.image = Ui.loadImage(14323, 560, 1);
		if (digitsImage == null)
			digitsImage = Ui.loadImage(13989, 334, 1);
		progress = 10;
		if (Stage.walkSheet == null)
		{
			Stage.walkSheet = Ui.loadImage(0, 5660, 2);
		}
		if (Stage.liftSheet == null)
		{
			Stage.liftSheet = Ui.loadImage(5660, 2027, 2);
		}
		progress = 20;
		if (ArenaImages.spriteSheet == null)
		{
			ArenaImages.spriteSheet = Ui.loadImage(7687, 776, 2);
		}
		progress = 30;
		if (PropImages.spriteImage == null)
		{
			PropImages.spriteImage = Ui.loadImage(8463, 872, 2);
		}
		progress = 40;
		if (Walker.frameImage == null)
		{
			Walker.frameImage = Ui.loadImage(9335, 1244, 2);
		}
		progress = 50;
		if (SpriteImages.spriteImage == null)
		{
			SpriteImages.spriteImage = Ui.loadImage(10579, 1516, 2);
		}
		progress = 60;
		if (EnemyImages.spriteImage == null)
		{
			EnemyImages.spriteImage = Ui.loadImage(12095, 1619, 2);
		}
		progress = 70;
		if (Glider.image == null)
		{
			Glider.image = Ui.loadImage(13714, 379, 2);
		}
		progress = 80;
		if (Chaser.image == null)
		{
			Chaser.image = Ui.loadImage(14093, 552, 2);
		}
		if (Chaser.baseImage == null)
		{
			Chaser.baseImage = Ui.loadImage(14645, 294, 2);
		}
		if (pauseImage == null)
		{
			pauseImage = Ui.loadImage(0, 363, 3);
		}
		progress = 90;
		// The level is built after all images exist, and stage is taken from Stage.player only
		// after spawnObjects has set it.
		world.spawnObjects(level);
		// stage can only be taken after spawnObjects, because that call sets Stage.player.
		stage = Stage.player;
		progress = 100;
		if (!paused)
		{
			Ui.setSoftKeys(null, Strings.texts[17]);
		}
		// Cleared last, so paint and update touch the level only once stage is set.
		loading = false;
	}

	public final void restart()
	{
		// Set before the thread starts, so paint and update leave the old level alone at once.
		loading = true;
		textShown = false;
		gameOver = false;
		levelComplete = false;
		paused = false;
		elapsed = 0L;
		menuShown = false;
		menuLines = null;
		Ui.setSoftKeys(null, null);
		new Thread(this).start();
	}

	public final void paint(Graphics g)
	{
		if (!loading)
		{
			world.drawMap(g);
			if (digitsImage != null)
			{
				paintHud(g);
			}
			g.setClip(0, 0, 176, 220);
			if (textShown && !menuShown)
			{
				paintTextPanel(g);
			}
			if (!gameOver && !levelComplete)
			{
				if (menuShown)
				{
					paintMenu(g);
					return;
				}
				if (paused)
				{
					g.setClip(0, 0, 176, 220);
					g.drawImage(pauseImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
			} else {
				g.setClip(0, 0, 176, 220);
				if (resultImage != null)
				{
					g.drawImage(resultImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (levelComplete)
				{
					g.setFont(Ui.font);
					Ui.drawColoredText(g, resultText, 88, 110 + resultImage.getHeight() / 2 + 2, Graphics.TOP | Graphics.HCENTER, 16569093);
					return;
				}
			} 
		} else {
			paintLoading(g);
		} 
	}

	public final void update(int keys, int keysHeld, int keysReleased, int dt)
	{
		if (loading)
		{
			return;
		}
		if (gameOver)
		{
			// On game over the 0x10 key replays the same level; any other input goes to the back
			// check.
			if ((keys & 0x10) != 0)
			{
				restart();
				return;
			} 
			Ui.checkBack();
			return;
		}
		if (levelComplete)
		{
			if (level < 9 && (keys & 0x10) != 0)
			{
				level++;
				restart();
				return;
			}
			Ui.checkBack();
			return;
		}
		if (paused)
		{
			if (menuShown)
			{
				if ((keys & 0x10) != 0)
				{
					paused = false;
					menuShown = false;
					if (textShown)
					{
						Ui.setSoftKeys(Strings.texts[21], Strings.texts[17]);
						return;
					}
					Ui.setSoftKeys(null, Strings.texts[17]);
					return;
				} 
				Ui.checkBack();
				return;
			}
			if ((keys & 0x20) != 0)
			{
				paused = false;
				if (textShown)
				{
					Ui.setSoftKeys(Strings.texts[21], Strings.texts[17]);
					return;
				}
				Ui.setSoftKeys(null, Strings.texts[17]);
				return;
			}
			if ((keys & 0x10) != 0)
			{
				Ui.setSoftKeys(Strings.texts[19], Strings.texts[13]);
				menuShown = true;
				// The menu text is wrapped once when the menu opens; paintMenu draws nothing while
				// menuLines is null.
				menuLines = Ui.wrapText(Strings.texts[81], 172, Ui.font);
				return;
			}
		} else {
			elapsed += dt;
			world.updateAnimations(dt);
			Sprite.updateAll(dt);
			if (textShown)
			{
				handleTextKeys(keys, dt);
			} else {
				stage.update(keys, keysHeld, keysReleased, dt);
			}
			world.updateCamera();
			Sprite.sortAndIndex();
			if ((keys & 0x20) != 0)
			{
				pause();
			}
		}
	}

	public final void pause()
	{
		if (!paused)
		{
			Ui.setSoftKeys(Strings.texts[13], Strings.texts[19]);
			paused = true;
			menuShown = false;
		}
	}

	// text entries are grouped by level, four per level starting at 31
	static final void showText(int entry)
	{
		// For example, level 2 with entry 1 reads Strings.texts[40].
		textLines = Ui.wrapText(Strings.texts[31 + 4 * level + entry], 164, Ui.font);
		textTime = 0;
		textShown = true;
		textScroll = 0;
		Ui.setSoftKeys(Strings.texts[21], Strings.texts[17]);
	}

	public final void handleTextKeys(int keys, int dt)
	{
		textTime += dt;
		// Keys in 0x1090 close the text; 0x201 scrolls up and 0x8002 scrolls down, one line per
		// call.
		if ((keys & 0x1090) != 0)
		{
			textShown = false;
			Ui.setSoftKeys(null, Strings.texts[17]);
			return;
		} 
		if ((keys & 0x201) != 0)
		{
			if (textScroll > 0)
			{
				textScroll--;
				return;
			} 
		} else if ((keys & 0x8002) != 0)
		{
			if (textScroll < textLines.length - 3)
			{
				textScroll++;
				return;
			}
			return;
		} 
	}

	public final void paintTextPanel(Graphics g)
	{
		// Three lines plus 4 pixels of padding above and below, placed 8 pixels above a band of
		// Ui.rowHeight at the bottom.
		int height = Ui.lineHeight * 3 + 8;
		int y = 220 - Ui.rowHeight - height - 8;
		g.setColor(16777215);
		g.fillRoundRect(4, y, 168, height, 8, 8);
		g.setColor(8066);
		g.drawRoundRect(4, y, 168, height, 8, 8);
		g.setColor(8066);
		g.setFont(Ui.font);
		int textY = y + 4;
		for (int j = 0,k = textScroll; j < 3 && k < textLines.length; j++,k++)
		{
			g.drawString(textLines[k], 88, textY, Graphics.TOP | Graphics.HCENTER);
			textY += Ui.lineHeight;
		}
		// No arrow when every line fits in the three rows.
		if (textScroll == 0 && textScroll + 3 >= textLines.length)
		{
			return;
		}
		// show only the half of the arrow image that points where more text is
		int arrowHeight = Ui.scrollbarImage.getHeight();
		int arrowY = 220 - arrowHeight;
		// At the top the lower half is kept, at the end the upper half, and in between the whole
		// image shows.
		if (textScroll == 0)
		{
			arrowHeight = arrowHeight >> 1;
			arrowY += arrowHeight;
		} else if (textScroll + 3 >= textLines.length)
		{
			arrowHeight = arrowHeight >> 1;
		} 
		g.setClip(0, arrowY, 176, arrowHeight);
		g.drawImage(Ui.scrollbarImage, 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
		g.setClip(0, 0, 176, 220);
	}

	public final void paintHud(Graphics g)
	{
		int x = 2;

		int clockX = 0;
		// One glyph 11 per life, laid left to right from x = 2.
		for (int n = 0,k = Stage.lives; n < k; n++)
		{
			x += drawDigit(g, x, 2, 11);
		}
		// The clock starts two glyph-0 widths left of centre: 88 - 2 * 6 = 76.
		clockX = 88 - (digitOffsets[1] - digitOffsets[0] << 1);
		// The clock holds at 99:59, the most that two minute digits show.
		int time = (int)(Math.min(elapsed, 5999999L) / 1000L);
		int seconds = time % 60;
		int minutes = time / 60;
		int advance = 0,minutesWidth = 0;
		// Each drawDigit returns its width, so the glyphs are laid end to end with glyph 10
		// between minutes and seconds; 125000 ms gives glyphs 0, 2, 10, 0, 5.
		minutesWidth = (advance = drawDigit(g, clockX, 2, minutes / 10)) + drawDigit(g, clockX + advance, 2, minutes % 10);
		advance = minutesWidth + drawDigit(g, clockX + minutesWidth, 2, 10);
		advance += drawDigit(g, clockX + advance, 2, seconds / 10);
		drawDigit(g, clockX + advance, 2, seconds % 10);
		int slotX = 132;
		g.setColor(15724527);
		// Three 12-pixel slots at x 132, 146 and 160; a slot shows a chest only when its index is
		// below Stage.pendingCount and the entry is non-null.
		for (int i = 0; i < 3; i++)
		{
			g.setClip(0, 0, 176, 220);
			g.fillRoundRect(slotX, 2, 12, 12, 4, 4);
			if (i < Stage.pendingCount && Stage.pendingChests[i] != null)
			{
				Stage.pendingChests[i].paintAt(g, slotX + 2, 4);
			}
			slotX += 14;
		}
	}

	/**
	 * Draws the glyph by clipping to its slice of the strip and returns its width; glyph must be
	 * 0 to 11.
	 */
	private final int drawDigit(Graphics g, int x, int y, int glyph)
	{
		g.setClip(x, y, digitOffsets[glyph + 1] - digitOffsets[glyph], digitsImage.getHeight());
		g.drawImage(digitsImage, x - digitOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
		return digitOffsets[glyph + 1] - digitOffsets[glyph];
	}

	final void showGameOver()
	{
		if (resultImage == null)
		{
			resultImage = Ui.loadImage(1111, 622, 3);
		}
		gameOver = true;
		Ui.setSoftKeys(Strings.texts[20], Strings.texts[13]);
		SoundPlayer.play(5);
	}

	final void showLevelComplete()
	{
		if (resultImage == null)
		{
			if (level == 9)
			{
				resultImage = Ui.loadImage(1733, 601, 3);
				Ui.setSoftKeys(null, Strings.texts[13]);
			} else {
				resultImage = Ui.loadImage(363, 748, 3);
				Ui.setSoftKeys(Strings.texts[21], Strings.texts[13]);
			} 
		}
		SoundPlayer.play(4);
		// Unlocks the next level; replaying an earlier level leaves highestLevel unchanged.
		if (level < 9 && highestLevel <= level)
		{
			highestLevel = level + 1;
		}
		// Records are whole seconds, and 0 means none; a finish of 75400 ms against a record of 90
		// stores 75 and picks the new-record text.
		if (Ui.records[level] == 0 || Ui.records[level] > elapsed / 1000L)
		{
			Ui.records[level] = (int)(elapsed / 1000L);
			resultText = Strings.texts[22] + " " + Ui.formatTime(Ui.records[level], false);
		} else {
			resultText = Strings.texts[23] + " " + Ui.formatTime(Ui.records[level], false);
		} 
		levelComplete = true;
		Ui.saveParams();
	}

	public final void paintLoading(Graphics g)
	{
		GameWorld.drawBackground(g);
		g.setFont(Ui.font);
		// level counts from 0, but the loading text shows it from 1.
		Ui.drawShadowText(g, Strings.texts[26] + " " + (level + 1) + " ...", 88, 110, Graphics.TOP | Graphics.HCENTER);
		Ui.drawShadowText(g, progress + "%", 88, 110 + Ui.fontHeight, Graphics.TOP | Graphics.HCENTER);
	}

	public final void paintMenu(Graphics g)
	{
		if (menuLines == null)
		{
			return;
		}
		int height = Ui.lineHeight * menuLines.length;
		// Centres the lines on y = 110, and the box extends 4 pixels beyond them above and below.
		int textY = 110 - height / 2;
		int y = textY - 4;
		height += 8;
		g.setColor(16777215);
		g.fillRoundRect(4, y, 168, height, 8, 8);
		g.setColor(8066);
		g.drawRoundRect(4, y, 168, height, 8, 8);
		g.setColor(8066);
		g.setFont(Ui.font);
		g.setFont(Ui.font);
		for (int i = 0; i < menuLines.length; i++)
		{
			g.drawString(menuLines[i], 88, textY, Graphics.TOP | Graphics.HCENTER);
			textY += Ui.lineHeight;
		}
	}
}
