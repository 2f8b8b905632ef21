/*
 * Drives the running game through Emu: the field a new game opens, the main menu tabs, each entry
 * of the system screen, the special items list, and Input's pressed, held and double-tap rules.
 * The tests share one emulator and the game's static state, so those that touch the game begin
 * with Emu.newGame instead of relying on state an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
	@BeforeClass
	public static void up() throws Exception {
		Emu.start();
	}

	@Test
	public void newGameOpensTheFieldWithTheHeroAndMonsters() {
		Emu.newGame();
		assertEquals(4, Game.screenId);
		assertNotNull(Game.hero);
		assertEquals(1, Game.hero.attrs[0]);
		// the hero and a group of monsters are in play
		assertEquals(4, Game.activeCount);
		assertTrue(Game.actors[Game.activeIndices[1]] instanceof Monster);
		Game.draw(Emu.screen());
	}

	@Test
	public void mainMenuShowsTheRealHeroAndCyclesItsTabs() {
		Emu.newGame();
		Game.hero.attrs[11] = 345;
		// From the field, 4096 opens the menu on tab 3, and draw runs on every tab so its paint
		// code is exercised.
		Emu.press(4096);
		assertEquals(Game.MENU, Game.screenId);
		assertEquals(3, GameMenu.screen);
		Game.draw(Emu.screen());
		// attributes, equip, bag, equipment list, skills, then the system screen
		int[] tabs = {5, 4, 10, 7};
		for (int i = 0; i < tabs.length; i++) {
			Emu.press(8);
			assertEquals(tabs[i], GameMenu.screen);
			Game.draw(Emu.screen());
		}
		// One Right past the last tab leaves the menu for screen 7.
		Emu.press(8);
		assertEquals(7, Game.screenId);
		Emu.steps(5);
		// right from the system screen wraps round to the attributes tab
		Emu.press(8);
		assertEquals(Game.MENU, Game.screenId);
		assertEquals(3, GameMenu.screen);
		// BACK from the menu returns straight to the field, screen 4.
		Emu.press(8192);
		assertEquals(4, Game.screenId);
	}

	@Test
	public void systemScreenOpensEachEntryAndComesBack() {
		Emu.newGame();
		Game.switchScreen((byte) 7);
		Emu.steps(5);
		// Each index is the number of Down presses before FIRE, and the value is the GameMenu
		// screen that entry opens; entries 4 and 5 both open 12.
		int[] screens = {111, 8, 6, 9, 12, 12, 14};
		for (int entry = 0; entry < screens.length; entry++) {
			Game.switchScreen((byte) 7);
			Emu.steps(5);
			for (int i = 0; i < entry; i++) {
				Emu.press(2);
			}
			Emu.press(16384);
			assertEquals(Game.MENU, Game.screenId);
			assertEquals(screens[entry], GameMenu.screen);
			Game.draw(Emu.screen());
			// Drops the opened screen, so the next entry starts from a fresh system screen.
			GameMenu.popState();
		}
		// back from special items (and card fusion) goes through GameMenu screen 11 to the system screen
		openSpecialItems();
		assertEquals(6, GameMenu.screen);
		Emu.press(8192);
		assertEquals(7, Game.screenId);
		Emu.press(8192);
		assertEquals(4, Game.screenId);
	}

	/** The system screen's third entry. */
	private static void openSpecialItems() {
		Game.switchScreen((byte) 7);
		Emu.steps(5);
		Emu.press(2);
		Emu.press(2);
		Emu.press(16384);
	}

	@Test
	public void newGameHoldsTheKeepsakeTheSpecialItemsScreenLists() {
		Emu.newGame();
		openSpecialItems();
		assertEquals(6, GameMenu.screen);
		assertEquals(1, GameState.instance.size());
		assertEquals("\u5931\u843d\u7684\u4fe1\u7269", GameState.instance.current().getName());
		Game.draw(Emu.screen());
		// the tab cursor starts on the bag's tab: Left lands on this screen's tab, Right on the bag
		Emu.press(4);
		Emu.press(8);
		assertEquals(4, GameMenu.screen);
		GameMenu.popState();
	}

	@Test
	public void keysAreReadOnceHeldAndDoubleTapped() {
		Input.clear();
		Input.keyDown(16384);
		// pressed matches when any bit of its mask is down: 20480 is 16384 + 4096, and it is true
		// with only 16384 down.
		assertTrue(Input.pressed(20480));
		assertTrue(Input.held(16384));
		Input.endFrame();
		assertFalse(Input.pressed(16384));
		assertTrue(Input.held(16384));
		Input.keyUp(16384);
		assertFalse(Input.held(16384));
		// A tap, one endFrame, then a second press counts as a double tap.
		Input.keyDown(4);
		Input.keyUp(4);
		Input.endFrame();
		assertFalse(Input.isDoubleTapped(4));
		Input.keyDown(4);
		assertTrue(Input.isDoubleTapped(4));
		// clear forgets the pressed, held and last-tap state together.
		Input.clear();
		assertFalse(Input.pressed(4) || Input.held(4) || Input.isDoubleTapped(4));
		// a second press long after the first is no double tap
		Input.keyDown(8);
		Input.keyUp(8);
		for (int i = 0; i < 10; i++) {
			Input.endFrame();
		}
		Input.keyDown(8);
		assertFalse(Input.isDoubleTapped(8));
		Input.clear();
	}
}
