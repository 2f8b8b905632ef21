/*
 * Checks saving and loading through the record store, both through the system and title menus and
 * by calling Game.saveSlot and loadSlot directly. Before each test the store is deleted and
 * Game.resetArchive is called, so every slot starts empty. openSave and closeDialog hold the key
 * sequences several tests share. Slot names are matched only by substring, and slot n is index n -
 * 1 of slotNames and saveExists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
	@BeforeClass
	public static void up() throws Exception {
		Emu.start();
	}

	@Before
	public void emptyStore() throws Exception {
		try {
			// Deleting a store that does not exist throws, which is the usual case on a first run.
			RecordStore.deleteRecordStore("wunv_Name");
		} catch (Exception e) {
			// none yet
		}
		Game.resetArchive();
	}

	/** From the system screen, opens the save screen. */
	private static void openSave() {
		Game.switchScreen((byte) 7);
		Emu.steps(5);
		Emu.press(16384);
		assertEquals(111, GameMenu.screen);
	}

	/** Lets the open dialog grow, then closes it with the left soft key. */
	private static void closeDialog() {
		Emu.steps(8);
		assertTrue(GameMenu.active);
		Emu.press(4096);
		assertFalse(GameMenu.active);
		Game.step();
	}

	@Test
	public void saveWritesASlotAndAsksBeforeOverwriting() {
		Emu.newGame();
		openSave();
		assertTrue(Game.slotNames()[0].endsWith("\uff1a\u7a7a"));
		// FIRE on an empty slot saves at once, before any dialog is closed.
		Emu.press(16384);
		assertTrue(Game.saveExists[0]);
		closeDialog();
		assertTrue(Game.slotNames()[0].indexOf("\u7b49\u7ea71") > 0);
		Game.draw(Emu.screen());
		// a used slot asks first; cancel leaves it, overwrite writes the new level
		Game.hero.attrs[0] = 7;
		Emu.press(16384);
		Emu.steps(8);
		Emu.press(8192);
		assertTrue(Game.slotNames()[0].indexOf("\u7b49\u7ea71") > 0);
		Game.step();
		Emu.press(16384);
		Emu.steps(8);
		Emu.press(4096);
		Game.step();
		closeDialog();
		assertTrue(Game.slotNames()[0].indexOf("\u7b49\u7ea77") > 0);
		// a failed overwrite shows its error once: closing it tries no second save
		int[] quests = Game.questStates;
		// With questStates null the overwrite fails and shows an error dialog. After that dialog
		// is closed, eight more frames must pass with no dialog reopened.
		Game.questStates = null;
		Emu.press(16384);
		Emu.steps(8);
		Emu.press(4096);
		Game.step();
		closeDialog();
		Emu.steps(8);
		assertFalse(GameMenu.active);
		Game.questStates = quests;
		// while flags[60] is set saving is refused
		Emu.press(2);
		Game.flags[60] = 1;
		Emu.press(16384);
		closeDialog();
		assertFalse(Game.saveExists[1]);
		Game.flags[60] = 0;
		Emu.press(8192);
		assertEquals(7, Game.screenId);
	}

	@Test
	public void loadBringsBackTheSavedGame() {
		Emu.newGame();
		Hero saved = Game.hero;
		// Gold 250, x 77 and quest 0 at 99 go into slot 2, and quest 0 is then changed so the load
		// has to bring 99 back.
		saved.attrs[11] = 250;
		saved.props[4] = 77;
		Game.questStates[0] = 99;
		assertTrue(Game.saveSlot("wunv_Name", 2));
		Game.questStates[0] = 1;
		Game.switchScreen((byte) 2);
		Emu.steps(5);
		// On the title, Down then FIRE opens load screen 13 with the cursor on the empty slot 1,
		// so the first FIRE only shows a dialog.
		Emu.press(2);
		Emu.press(16384);
		assertEquals(13, Game.screenId);
		assertEquals(13, GameMenu.screen);
		Game.draw(Emu.screen());
		// slot 1 is empty
		Emu.press(16384);
		closeDialog();
		assertEquals(13, Game.screenId);
		Emu.press(2);
		Emu.press(16384);
		assertEquals(4, Game.screenId);
		// Loading builds a new Hero instead of filling the old one.
		assertTrue(Game.hero != saved);
		assertEquals(250, Game.hero.attrs[11]);
		assertEquals(77, Game.hero.getX());
		assertEquals(99, Game.questStates[0]);
		Game.step();
		// back from the load screen returns to the title
		Game.switchScreen((byte) 13);
		// The load screen is rebuilt directly, so BACK's return to the title is tested apart from
		// the menu path.
		GameMenu.pushState(13);
		Emu.press(8192);
		assertEquals(2, Game.screenId);
	}

	@Test
	public void recordReadsBackWhatWasWritten() throws Exception {
		Emu.newGame();
		Hero hero = Game.hero;
		hero.attrs[10] = 33;
		Item potion = Item.create((short) 1, (short) 3);
		hero.addBuff(potion);
		Magic.levelUp((byte) 1);
		assertTrue(Game.saveSlot("wunv_Name", 1));
		// Skills are cleared after saving, so isLearned(1) after the load shows that skill levels
		// come from the record.
		Magic.reset();
		assertTrue(Game.loadSlot("wunv_Name", 1));
		assertArrayEquals(hero.attrs, Game.hero.attrs);
		assertArrayEquals(hero.props, Game.hero.props);
		assertEquals(1, ((Item) Game.hero.reserve.get(String.valueOf(potion.getKey()))).getCount());
		assertTrue(Magic.isLearned(1));
		// an empty or broken record reports failure
		assertFalse(Game.loadSlot("wunv_Name", 2));
		RecordStore store = RecordStore.openRecordStore("wunv_Name", true);
		// Slot 1's record is overwritten with three bytes that loadSlot rejects. Afterwards slot
		// 1's name no longer contains the text it showed when saved.
		store.setRecord(1, new byte[]{0, 0, 1}, 0, 3);
		store.closeRecordStore();
		assertFalse(Game.loadSlot("wunv_Name", 1));
		assertTrue(Game.slotNames()[0].indexOf("\u7b49\u7ea7") < 0);
	}

	@Test
	public void questsListOpenAndFinishedWithTheirText() {
		Emu.newGame();
		Game.switchScreen((byte) 7);
		Emu.steps(5);
		Emu.press(2);
		Emu.press(16384);
		assertEquals(8, GameMenu.screen);
		// After a new game, quests 0, 1 and 2 are open and 3 is finished. FIRE opens a quest, BACK
		// closes it, Right shows the other list, and BACK returns to the field.
		assertArrayEquals(new int[]{0, 1, 2}, Game.openQuests());
		assertArrayEquals(new int[]{3}, Game.finishedQuests());
		Game.draw(Emu.screen());
		Emu.press(16384);
		Game.draw(Emu.screen());
		Emu.press(8192);
		Emu.press(8);
		Game.draw(Emu.screen());
		Emu.press(8192);
		assertEquals(4, Game.screenId);
		// help shows its page and goes back to play
		Game.switchScreen((byte) 7);
		Emu.steps(5);
		// Six Downs reach the last system entry, help on screen 14. BACK from it goes straight to
		// the field.
		for (int i = 0; i < 6; i++) {
			Emu.press(2);
		}
		Emu.press(16384);
		assertEquals(14, GameMenu.screen);
		Game.draw(Emu.screen());
		Emu.press(8192);
		assertEquals(4, Game.screenId);
	}
}
