/*
 * Runs the game as a full-screen canvas on its own thread. run loads the sprite sets and bar
 * images, opens the title and then repeats step and repaint once per frameDelay. step updates the
 * screen in screenId, counts the frame and its timers down and ends the frame in Input, while draw
 * paints the same screen. On the field, actors holds the hero in slot 0 and monsters in 1 to 3,
 * and activeIndices gives the live ones in update and draw order. Two save slots go through a
 * RecordStore, cached in slotData, and quest states are kept as numbers grouped into open and
 * finished.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop. All state is static: one frame every frameDelay ms updates the
 * current screen, repaints it, counts the timers down and ends the frame in Input.
 * Screens: 2 title, 4 play, 7 system, 13 load from the title, MENU while a GameMenu screen is up.
 */
public final class Game extends Canvas implements Runnable {
	static final String menuResource = "/ui.txt";
	static final byte MENU = 20;
	static final String[] titleEntries = {"\u65b0\u6e38\u620f", "\u8bfb\u53d6\u8bb0\u5f55", "\u9000\u51fa"};
	// save, quests, special items, card fusion, equipment shop, item shop, help
	static final String[] systemEntries = {"\u5b58\u6863", "\u4efb\u52a1", "\u7279\u6b8a\u7269\u54c1",
			"\u5361\u724c\u5408\u6210", "\u88c5\u5907\u5546\u5e97", "\u9053\u5177\u5546\u5e97", "\u5e2e\u52a9"};
	/**
	 * The GameMenu state opened by each systemEntries row; both shops open 12, told apart by the
	 * sub tab.
	 */
	static final int[] systemScreens = {111, 8, 6, 9, 12, 12, 14};

	static boolean running;
	static int frameDelay = 75;
	static int tickCount;
	/**
	 * Counted down once a frame in step; while timers[77] is set, the field is washed white.
	 */
	static int[] timers = new int[100];
	static byte screenId;
	/**
	 * The screen restored when a GameMenu flow reaches screen 11.
	 */
	static byte returnScreen = 7;
	static boolean inSystemMenu;
	static int currentPage;
	static Image hpImage;
	static Image mpImage;
	static Image xpImage;

	static Hero hero;
	/**
	 * Slot 0 is the hero and 1 to 3 the current group of monsters; activeIndices lists the first
	 * activeCount live slots.
	 */
	static Actor[] actors = new Actor[8];
	static int[] activeIndices = new int[8];
	static int activeCount;
	/**
	 * Indexed by an actor's props[0]; bit 1 marks the types hit by the rage attack.
	 */
	static int[] typeFlags = {0, 1, 1, 1};
	static int rageEnabled = 1;
	static int rageLevel;
	static int toggleIndex;
	static boolean toggleFlag;
	static short effectSprite = 0;
	static Animation[] spriteSets = new Animation[6];
	/**
	 * Groups spawned since play; later groups get stronger types.
	 */
	private static int wave;
	/**
	 * Frames left before the transformed hero turns back; 0 means not yet counted.
	 */
	private static int transformTicks;

	/**
	 * Indexed by record number minus 1.
	 */
	static boolean[] saveExists = new boolean[2];
	private static byte[][] slotData = new byte[2][];
	static int[] flags = new int[100];
	// title and text of each quest
	static String[] questStrings = {
			"\u6e05\u7406\u8352\u91ce", "\u51fb\u8d25\u8352\u91ce\u4e0a\u7684\u602a\u7269\uff0c\u4fdd\u62a4\u6751\u5b50\u7684\u5b89\u5168\u3002",
			"\u5bfb\u627e\u4fe1\u7269", "\u627e\u5230\u5931\u843d\u7684\u4fe1\u7269\uff0c\u4ea4\u7ed9\u6751\u957f\u3002",
			"\u62dc\u8bbf\u94c1\u5320", "\u53bb\u94c1\u5320\u94fa\u770b\u770b\u65b0\u7684\u88c5\u5907\u3002",
			"\u521d\u5165\u6c5f\u6e56", "\u5b66\u4f1a\u7b2c\u4e00\u4e2a\u6280\u80fd\u3002"
	};
	/** 0 not taken, 1 to 100 open (99 not handed in, 100 done), 101 finished. */
	private static final int[] startQuestStates = {1, 99, 100, 101};
	/**
	 * Filled from startQuestStates by newGame, so the start table itself never changes.
	 */
	static int[] questStates = new int[startQuestStates.length];

	static Game start() {
		Game game = new Game();
		game.setFullScreenMode(true);
		// Set before the thread starts so run's loop does not end at once.
		running = true;
		new Thread(game).start();
		return game;
	}

	public void run() {
		// All loading happens before the title screen opens and the loop begins.
		GameMenu.pushState(1);
		Hero.loadMagicSprites();
		GameMenu.loadExpIcon();
		for (int i = 0; i < spriteSets.length; i++) {
			spriteSets[i] = new Animation(i);
		}
		hpImage = StreamUtil.loadImage("hp");
		mpImage = StreamUtil.loadImage("mp");
		xpImage = StreamUtil.loadImage("xp");
		switchScreen((byte) 2);
		while (running) {
			long begin = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Sleeps for the rest of the frame, at least 1 ms: a 30 ms step with frameDelay 75
			// sleeps 45 ms.
			long rest = frameDelay - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		Input.keyDown(bitOf(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Input.keyUp(bitOf(keyCode));
	}

	private int bitOf(int keyCode) {
		try {
			// getGameAction throws IllegalArgumentException on an invalid code, and game action 0
			// is used then.
			return Input.bitOf(keyCode, getGameAction(keyCode));
		} catch (IllegalArgumentException e) {
			return Input.bitOf(keyCode, 0);
		}
	}

	protected void paint(Graphics g) {
		draw(g);
	}

	/** One frame of the current screen. */
	static void step() {
		switch (screenId) {
			case 2:
				if (updateList(titleEntries.length) == -1) {
					switch (GameMenu.getTab()) {
						case 0:
							newGame();
							break;
						case 1:
							switchScreen((byte) 13);
							GameMenu.pushState(13);
							break;
						default:
							running = false;
							GameMidlet.instance.notifyDestroyed();
							break;
					}
				}
				break;
			case 4:
				updateField();
				// screenId is checked again because updateField can leave play, as when the hero
				// dies and the title opens.
				if (screenId == 4 && Input.pressed(4096) && hero.canInteract()) {
					GameMenu.pushState(3);
					switchScreen(MENU);
				}
				break;
			case 7:
				if (updateList(systemEntries.length) == -1) {
					openSystemEntry(GameMenu.getTab());
				} else if (Input.pressed(8192)) {
					switchScreen((byte) 4);
				} else if (inSystemMenu && Input.pressed(12)) {
					// the system tab sits between the skills tab and, wrapping round, the attributes tab
					GameMenu.pushState(Input.pressed(4) ? 7 : 3);
					switchScreen(MENU);
				}
				break;
			case 13:
			case MENU:
				if (GameMenu.active) {
					GameMenu.updateDialog();
				} else {
					GameMenu.update();
				}
				// Screen 11 ends the menu flow.
				if (GameMenu.screen == 11) {
					GameMenu.popState();
					switchScreen(returnScreen);
				}
				break;
			default:
				break;
		}
		tickCount++;
		for (int i = 0; i < timers.length; i++) {
			if (timers[i] > 0) {
				timers[i]--;
			}
		}
		// Last, so every pressed check this frame saw the same key state.
		Input.endFrame();
	}

	static void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (screenId) {
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				drawList(g, titleEntries);
				break;
			case 4:
				drawField(g);
				break;
			case 7:
				// The system list is drawn over the field.
				drawField(g);
				drawList(g, systemEntries);
				break;
			case 13:
			case MENU:
				GameMenu.drawCurrent(g);
				if (GameMenu.active) {
					GameMenu.drawDialog(g);
				}
				break;
			default:
				break;
		}
	}

	static void switchScreen(byte id) {
		screenId = id;
		// Clearing input keeps a key that opened this screen from acting on it too.
		Input.clear();
		if (id == 2 || id == 7) {
			GameMenu.setTab((byte) 0);
			// The panel height is 40 plus one row of lineHeight + 8 per entry: 3 title entries
			// with a lineHeight of 16 give 112.
			GameMenu.openPanel(0, 40 + (id == 2 ? titleEntries.length : systemEntries.length) * (ScreenMetrics.lineHeight + 8));
		}
	}

	/** Up and down move the list cursor; returns -1 on confirm once the panel is open. */
	private static int updateList(int count) {
		// Keys are ignored while the panel is still growing; -3 means nothing was chosen.
		if (GameMenu.growPanel()) {
			return -3;
		}
		int tab = GameMenu.getTab();
		if (Input.pressed(1)) {
			// Moves up with wrapping: tab 0 of 3 goes to 2.
			GameMenu.setTab((byte) ((tab + count - 1) % count));
		} else if (Input.pressed(2)) {
			GameMenu.setTab((byte) ((tab + 1) % count));
		} else if (Input.pressed(20480)) {
			return -1;
		}
		return -3;
	}

	private static void drawList(Graphics g, String[] entries) {
		GameMenu.fillPanel(g, GameMenu.panelX, GameMenu.panelY, GameMenu.panelWidth, GameMenu.panelHeight, 7400946);
		GameMenu.strokePanel(g, GameMenu.panelX, GameMenu.panelY, GameMenu.panelWidth, GameMenu.panelHeight, 2303268);
		GameMenu.strokePanel(g, GameMenu.panelX + 2, GameMenu.panelY + 2, GameMenu.panelWidth - 4, GameMenu.panelHeight - 4,
				1341075);
		// Rows appear only once the panel has reached full size.
		if (!GameMenu.isPanelFull()) {
			return;
		}
		int rowHeight = ScreenMetrics.lineHeight + 8;
		for (int i = 0; i < entries.length; i++) {
			int y = GameMenu.panelY + 20 + i * rowHeight;
			if (i == GameMenu.getTab()) {
				GameMenu.fillPanel(g, GameMenu.panelX + 12, y, GameMenu.panelWidth - 24, rowHeight - 2, 1341075);
			}
			StreamUtil.drawOutlined(g, entries[i], 120, y + 4, Graphics.HCENTER | Graphics.TOP,
					i == GameMenu.getTab() ? 15335567 : 16777215, 0);
		}
		GameMenu.drawSoftKeys(g, 0);
	}

	private static void openSystemEntry(int entry) {
		int id = systemScreens[entry];
		if (id == 12) {
			// Entry 4 gives sub tab 0 and entry 5 sub tab 1.
			GameMenu.setSubTab((byte) (entry - 4));
		}
		if (id == 14) {
			currentPage = 0;
		}
		returnScreen = 7;
		GameMenu.pushState(id);
		switchScreen(MENU);
	}

	private static void newGame() {
		// Skills, hero, quests and flags all start over before play.
		Magic.reset();
		Hero h = new Hero();
		h.setType((short) 0);
		h.reset();
		h.addBuff(Item.create((short) 3, (short) 1));
		System.arraycopy(startQuestStates, 0, questStates, 0, questStates.length);
		flags = new int[100];
		play(h);
	}

	/** Puts the hero on the field with a new group of monsters and starts play. */
	private static void play(Hero h) {
		hero = h;
		GameMenu.setPlayer(h);
		actors = new Actor[8];
		actors[0] = h;
		activeIndices[0] = 0;
		// Only the hero is live, so the first updateField spawns a group.
		activeCount = 1;
		wave = 0;
		transformTicks = 0;
		switchScreen((byte) 4);
	}

	private static void updateField() {
		// A new group arrives once only the hero is left.
		if (activeCount <= 1) {
			spawnGroup();
		}
		for (int i = 0; i < activeCount; i++) {
			Actor actor = actors[activeIndices[i]];
			actor.update();
			// The actor's update may have left play, and the rest of the field is then skipped.
			if (screenId != 4) {
				return;
			}
			// finish slid the list down, so the actor now at i has not run yet and is visited
			// next.
			if (actor != actors[activeIndices[i]]) {
				i--;
			}
		}
		// the transform lasts the skill's seconds, then the hero turns back
		if (hero.props[6] == 2) {
			if (transformTicks == 0) {
				// Seconds become frames: 10 s at 75 ms gives 133.
				transformTicks = Magic.getParam(9, 12) * 1000 / frameDelay;
			} else if (--transformTicks == 0) {
				hero.changeMode((short) 1);
			}
		}
	}

	/** A new group of monsters, harder with each group, coming in from both sides. */
	private static void spawnGroup() {
		for (int i = 1; i <= 3; i++) {
			Monster m = new Monster();
			// The type rises by one every three monsters and stops at 3: group 0 is all type 1,
			// and group 1 has types 1, 1 and 2.
			m.setType((short) (1 + Math.min(2, (wave + i - 1) / 3)));
			// Odd slots come from x 220 facing left and even slots from x 20 facing right, at y1 +
			// 50, + 100 and + 150.
			m.props[4] = (short) (i % 2 == 0 ? 20 : 220);
			m.props[5] = (short) (Config.viewArea[1] + 50 * i);
			m.props[15] = (short) (i % 2 == 0 ? 1 : 0);
			actors[i] = m;
			activeIndices[activeCount++] = i;
		}
		wave++;
	}

	static void triggerEvent(byte id) {
		Event event = new Event(id);
		for (int i = 0; i < activeCount; i++) {
			// handleEvent may kill but never removes an actor, so the list stays the same during
			// this loop.
			actors[activeIndices[i]].handleEvent(event);
		}
	}

	static void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x1c2a14);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x3d5a2a);
		g.fillRect(Config.viewArea[0], Config.viewArea[1], Config.viewArea[2] - Config.viewArea[0],
				Config.viewArea[3] - Config.viewArea[1]);
		g.setColor(0x4a6b33);
		// Stripes every 40 px, the first 20 px below the top of the view.
		for (int y = Config.viewArea[1] + 20; y < Config.viewArea[3]; y += 40) {
			g.drawLine(Config.viewArea[0], y, Config.viewArea[2], y);
		}
	}

	private static void drawField(Graphics g) {
		drawBackground(g);
		for (int i = 0; i < activeCount; i++) {
			Actor a = actors[activeIndices[i]];
			// All bodies come first, so every message is drawn above every body; facing 0 is drawn
			// flipped.
			spriteSets[a.props[6]].drawFrame(g, a.props[1], a.offset[0], a.getX(), a.getY(), a.props[15] == 0);
		}
		// messages over every actor
		for (int i = 0; i < activeCount; i++) {
			Actor a = actors[activeIndices[i]];
			a.paintHud(g, a.getX(), a.getY());
		}
		if (timers[77] > 0) {
			StreamUtil.fillRect(g, new short[]{0, 0, 240, 320}, 0x80ffffff);
		}
		GameMenu.drawStatusBars(g);
		GameMenu.drawSoftKeys(g, 0);
	}

	/** Writes the hero, the skills and Game's own state to the record of a slot. */
	static boolean saveSlot(String name, int record) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			hero.save(out);
			Hero.saveMagic(out);
			StreamUtil.writeInts(questStates, out);
			StreamUtil.writeInts(flags, out);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Records are numbered from 1, so empty records are added until the target one exists.
			while (store.getNumRecords() < record) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(record, data, 0, data.length);
			store.closeRecordStore();
			slotData[record - 1] = data;
			saveExists[record - 1] = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads a slot back into a new hero; false when the record is empty or broken. */
	static boolean loadSlot(String name, int record) {
		// The record is read again first, so the cache is up to date.
		selectSlot(record);
		if (!saveExists[record - 1]) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData[record - 1]));
			short type = in.readShort();
			Hero h = new Hero();
			h.setType(type);
			h.load(in);
			h.loadMagic(in);
			int[] quests = StreamUtil.readInts(in);
			int[] savedFlags = StreamUtil.readInts(in);
			// Game state changes only after every read has worked, so a broken record leaves the
			// running game as it was.
			questStates = quests;
			flags = savedFlags;
			hero = h;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Plays the game that loadSlot read. */
	static void flushSave() {
		// The loaded hero starts with a fresh group of monsters.
		play(hero);
	}

	/** Rereads both slots. */
	static void resetArchive() {
		selectSlot(1);
		selectSlot(2);
	}

	/** Rereads the record of one slot. */
	static void selectSlot(int record) {
		byte[] data = null;
		try {
			// Opening creates the store when it is missing.
			RecordStore store = RecordStore.openRecordStore("wunv_Name", true);
			if (store.getNumRecords() >= record) {
				data = store.getRecord(record);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			data = null;
		}
		slotData[record - 1] = data;
		// A missing record, an empty one or a failed read leaves the slot empty.
		saveExists[record - 1] = data != null && data.length > 0;
	}

	/** A line for each slot: its saved level and gold, or that it is empty. */
	static String[] slotNames() {
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			names[i] = "\u8bb0\u5f55" + (i + 1) + "\uff1a\u7a7a";
			if (saveExists[i]) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData[i]));
					// Skips the type and the first shorts block to reach the attrs ints, where 0
					// is the level and 11 the gold.
					in.readShort();
					StreamUtil.readShorts(in);
					int[] attrs = StreamUtil.readInts(in);
					names[i] = "\u8bb0\u5f55" + (i + 1) + "\uff1a\u7b49\u7ea7" + attrs[0] + " \u91d1\u5e01" + attrs[11];
				} catch (Exception e) {
					names[i] = "\u8bb0\u5f55" + (i + 1) + "\uff1a\u635f\u574f";
				}
			}
		}
		return names;
	}

	static int[] openQuests() {
		// Taken or not handed in, states 1 to 100; with the start states {1, 99, 100, 101} that is
		// quests 0, 1 and 2.
		return questsIn(1, 100);
	}

	static int[] finishedQuests() {
		return questsIn(101, 101);
	}

	/**
	 * One pass counts and a second fills, giving quest indices in ascending order.
	 */
	private static int[] questsIn(int low, int high) {
		int count = 0;
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] >= low && questStates[i] <= high) {
				count++;
			}
		}
		int[] quests = new int[count];
		count = 0;
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] >= low && questStates[i] <= high) {
				quests[count++] = i;
			}
		}
		return quests;
	}
}
