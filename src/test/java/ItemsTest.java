/*
 * Tests the bag, reserve, equipment, skills, card fusion, the shop and list paging. Each test
 * starts from a fresh Hero built from actor type 0 and handed to GameMenu. frame reproduces one
 * menu frame: the key goes down, the dialog or the screen updates, the menu is drawn into a shared
 * Graphics, then the key goes up and Input.endFrame runs, so every key a test sends is read for
 * exactly one frame. clearMenu runs before and after every test so no pushed screen or dialog
 * leaks into the next one. Item keys read as kind times 100 plus id, e.g. kind 1, id 3 is 103.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items, skills and the menu lists, driven through GameMenu as the game does. */
public class ItemsTest {
	/**
	 * Input's key bits; the other test classes pass the same numbers bare.
	 */
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, BACK = 8192, FIRE = 16384;
	private static final GameState state = GameState.instance;
	private static Graphics g;
	private Hero h;

	@BeforeClass
	public static void up() throws Exception {
		Emu.start();
		g = Emu.screen();
	}

	/** No screen, dialog or key left over, for this test and the next class. */
	@Before
	@After
	public void clearMenu() {
		// Sixteen pops empty any screen stack up to that depth.
		for (int i = 0; i < 16; i++) {
			GameMenu.popState();
		}
		GameMenu.active = false;
		Input.clear();
	}

	@Before
	public void newHero() {
		Magic.reset();
		h = new Hero();
		// props is a copy of the type-0 row, so a test's changes never reach Tables.actorTypes.
		h.props = (short[]) Tables.actorTypes[0].clone();
		h.reset();
		Game.hero = h;
		GameMenu.setPlayer(h);
	}

	private static Item item(int kind, int id) {
		return Item.create((short) kind, (short) id);
	}

	/** One frame as the game runs the menu: the dialog or the screen, then the drawing. */
	private static void frame(int bit) {
		Input.keyDown(bit);
		// While a dialog is up, only the dialog reads the key and the screen beneath is not
		// updated.
		if (GameMenu.active) {
			GameMenu.updateDialog();
		} else {
			GameMenu.update();
		}
		GameMenu.drawCurrent(g);
		Input.keyUp(bit);
		Input.endFrame();
	}

	private static void idle(int frames) {
		for (int i = 0; i < frames; i++) {
			frame(0);
		}
	}

	/** The pixels the menu draws inside one layout part. */
	private static int[] part(int group, int part) {
		Image img = Image.createImage(240, 320);
		GameMenu.drawCurrent(img.getGraphics());
		short[] r = SpriteUtil.getRect(group, part);
		int[] px = new int[r[2] * r[3]];
		img.getRGB(px, 0, r[2], r[0], r[1], r[2], r[3]);
		return px;
	}

	/**
	 * Looks a stack up by its item key as a string, and gives 0 when there is none.
	 */
	private int count(java.util.Hashtable t, int key) {
		Item it = (Item) t.get(String.valueOf(key));
		return it == null ? 0 : it.getCount();
	}

	@Test
	public void bagUsesPotionsButNotCards() {
		// On the potion row, two FIRE presses use one potion and raise HP from 10 to 60. On the
		// card row, the same presses use nothing.
		h.addBuff(item(1, 3));
		h.addBuff(item(1, 3));
		h.addBuff(item(2, 1));
		h.attrs[4] = 10;
		GameMenu.pushState(4);
		frame(FIRE);
		frame(FIRE);
		assertEquals(60, h.attrs[4]);
		assertEquals(1, count(h.reserve, 103));
		frame(DOWN);
		assertEquals(201, state.current().getKey());
		frame(FIRE);
		frame(FIRE);
		assertEquals(60, h.attrs[4]);
		assertEquals(1, count(h.reserve, 201));
		frame(BACK);
	}

	@Test
	public void autoPotionTakesTheSmallOneFirst() {
		h.addBuff(item(1, 4));
		h.addBuff(item(1, 3));
		h.addBuff(item(1, 6));
		h.attrs[4] = 20;
		h.attrs[6] = 5;
		// A single update with HP 20 and mana 5 uses potion 103 for 50 HP and also uses 106, while
		// 104 stays.
		h.update();
		assertEquals(70, h.attrs[4]);
		assertEquals(0, count(h.reserve, 103));
		assertEquals(1, count(h.reserve, 104));
		assertEquals(0, count(h.reserve, 106));
	}

	@Test
	public void equipScreenPicksForTheSlotAndChecksTheLevel() {
		// Five kind-0 items are in the bag with 4 and 5 worn. Screen 5 lists four slot rows and
		// the cursor starts on the empty first slot.
		for (int id = 1; id <= 5; id++) {
			h.addItem(item(0, id));
		}
		h.equipItem(item(0, 4));
		h.equipItem(item(0, 5));
		GameMenu.pushState(5);
		assertEquals(4, state.size());
		assertNull(state.current());
		frame(FIRE);
		// the weapon picker: 返回 for the empty slot, then the two swords
		assertEquals(3, state.size());
		assertNull(state.current());
		frame(DOWN);
		// the description is the highlighted sword's, not the last row's
		int[] first = part(12, 6);
		frame(DOWN);
		assertFalse(Arrays.equals(first, part(12, 6)));
		frame(UP);
		// The first sword is worn, raising attrs[8] from 12 to 17, and the picker is then headed
		// by it. The second sword, item 2, is refused (equipItem returns false for it below), so
		// attrs[8] and attrs[29] stay at 17 and 1.
		frame(FIRE);
		assertEquals(17, h.attrs[8]);
		assertEquals(1, state.current().getKey());
		frame(FIRE);
		assertEquals(1, state.get(0).getKey());
		frame(DOWN);
		frame(FIRE);
		assertEquals(17, h.attrs[8]);
		assertEquals(1, h.attrs[29]);
		frame(BACK);
		frame(BACK);
		// the armour slot is still empty; each slot row opens the picker headed by its own item
		assertNull(state.get(1));
		// The item each slot row shows, null included, must head the picker that row opens.
		for (int r = 0; r < 4; r++) {
			Item worn = state.get(r);
			frame(FIRE);
			assertSame(worn, state.get(0));
			frame(BACK);
			frame(DOWN);
		}
	}

	@Test
	public void equipmentListUnequipsAndSells() {
		Item sword = item(0, 1);
		h.addItem(sword);
		h.equipItem(sword);
		assertEquals(17, h.attrs[8]);
		GameMenu.pushState(10);
		// FIRE twice unequips the sword: attack returns to 12 and attrs[29] to -1. FIRE, DOWN,
		// FIRE, FIRE then sells it for 50 gold, which empties the bag and the list.
		frame(FIRE);
		frame(FIRE);
		assertEquals(12, h.attrs[8]);
		assertEquals(-1, h.attrs[29]);
		frame(FIRE);
		frame(DOWN);
		frame(FIRE);
		frame(FIRE);
		assertTrue(h.inventory.isEmpty());
		assertEquals(50, h.attrs[11]);
		assertEquals(0, state.size());
	}

	@Test
	public void skillScreenSpendsPointsAndRefusesUnlearned() {
		h.attrs[27] = 500;
		GameMenu.pushState(7);
		// FIRE repeats until a dialog opens. By then the first skill is at level 2 and has cost
		// 100 of the 500 points.
		for (int i = 0; i < 40 && !GameMenu.active; i++) {
			frame(FIRE);
		}
		assertEquals(Magic.skillValueAt(0, 2, 5), Magic.getParam(0, 5));
		assertEquals(400, h.attrs[27]);
		idle(6);
		frame(FIRE);
		idle(1);
		frame(DOWN);
		// The next row's skill is unlearned, so FIRE there only opens a dialog, and attrs[55]
		// stays 0.
		frame(FIRE);
		assertTrue(GameMenu.active);
		assertFalse(Magic.isLearned(1));
		assertEquals(0, h.attrs[55]);
	}

	@Test
	public void cardFusionLearnsASkill() {
		h.addBuff(item(2, 1));
		h.addBuff(item(2, 2));
		h.addBuff(item(2, 4));
		GameMenu.pushState(9);
		// Slot by slot, each FIRE opens the card list, the cursor moves down `slot` rows and FIRE
		// chooses, with 60 idle frames before the next slot.
		for (int slot = 0; slot < 3; slot++) {
			frame(FIRE);
			int[] first = part(19, 10);
			for (int i = 0; i < slot; i++) {
				frame(DOWN);
			}
			if (slot == 2) {
				// the description follows the cursor from a card of value 1 to one of value 2
				assertFalse(Arrays.equals(first, part(19, 10)));
			}
			frame(FIRE);
			idle(60);
		}
		frame(FIRE);
		frame(FIRE);
		idle(60);
		// Skill 1 follows from three card values that sum to 4, and every card is consumed.
		assertTrue(Magic.isLearned(1));
		assertTrue(h.reserve.isEmpty());
	}

	@Test
	public void shopAddsAFreshItemForEachPurchase() {
		h.attrs[11] = 1000;
		GameMenu.setSubTab((byte) 0);
		GameMenu.pushState(12);
		assertEquals(1, state.current().getKey());
		frame(FIRE);
		for (int i = 0; i < 5; i++) {
			// Five Lefts stop at the lowest quantity and one Right makes it 2. Three items bought
			// in all take gold from 1000 to 700, 100 each.
			frame(LEFT);
		}
		frame(RIGHT);
		frame(FIRE);
		assertEquals(2, count(h.inventory, 1));
		h.removeItem(item(0, 1), 2);
		frame(FIRE);
		frame(LEFT);
		frame(FIRE);
		assertEquals(1, count(h.inventory, 1));
		assertEquals(700, h.attrs[11]);
		GameMenu.setSubTab((byte) 1);
		GameMenu.pushState(12);
		frame(FIRE);
		frame(FIRE);
		assertEquals(1, count(h.reserve, 103));
	}

	@Test
	public void stacksCapAndRemoveWhole() {
		// A thousand additions stop at 999 in one stack, while kind 2 with the same id keeps its
		// own key, 205. Removing more than a stack holds drops it whole.
		for (int i = 0; i < 1000; i++) {
			h.addBuff(item(1, 5));
		}
		assertEquals(999, count(h.reserve, 105));
		h.addBuff(item(2, 5));
		assertEquals(1, count(h.reserve, 205));
		h.removeBuffStack(item(1, 5), 1000);
		assertEquals(0, count(h.reserve, 105));
		h.addItem(item(0, 3));
		h.addItem(item(0, 3));
		assertEquals(2, count(h.inventory, 3));
		h.removeItem(item(0, 3), 1);
		assertEquals(1, count(h.inventory, 3));
		h.removeItem(item(0, 3), 5);
		assertTrue(h.inventory.isEmpty());
	}

	@Test
	public void equipAndUnequipLeaveStatsAsTheyWere() {
		int[] before = (int[]) h.attrs.clone();
		for (int id = 1; id <= 5; id++) {
			h.addItem(item(0, id));
		}
		Item sword = item(0, 1), steel = item(0, 2);
		assertEquals(5, h.getEquipDelta(sword)[5]);
		for (int id = 1; id <= 5; id++) {
			// Every item but 2 can be worn at once. Taking them all off must return every attr to
			// the snapshot.
			assertEquals(id != 2, h.equipItem(item(0, id)));
		}
		assertEquals(before[5] + 30, h.attrs[5]);
		assertEquals(before[7] + 20, h.attrs[7]);
		assertEquals(before[9] + 3, h.attrs[9]);
		assertEquals(7, h.getEquipDelta(steel)[5]);
		for (int id = 1; id <= 5; id++) {
			if (id != 2) {
				h.unequipItem(item(0, id));
			}
		}
		assertArrayEquals(before, h.attrs);
	}

	@Test
	public void cardValuesReachEachCastSkill() {
		// GameMenu case 9: the skill is the sum of the three values minus 3
		int[] perValue = new int[4];
		// Counts the items whose getType is 1 by their first stat: values 1, 2 and 3 must each
		// occur three times, and 0 never.
		for (int i = 0; i < Tables.items.length; i++) {
			Item it = item(Tables.items[i][0], Tables.items[i][1]);
			if (it.getType() == 1) {
				perValue[it.getStats()[0]]++;
			}
		}
		assertArrayEquals(new int[]{0, 3, 3, 3}, perValue);
	}

	@Test
	public void skillLevelsLiveInLearned() {
		// Skill 9 is learned from the start and skill 7 is not. Skill 2 starts with param 5 at 0,
		// two levelUps bring it to its level-2 value, and four leave it maxed.
		assertTrue(Magic.isLearned(9));
		assertFalse(Magic.isLearned(7));
		assertTrue(Magic.getParam(9, 12) > 0);
		assertEquals(0, Magic.getParam(2, 5));
		Magic.levelUp((byte) 2);
		Magic.levelUp((byte) 2);
		assertEquals(Magic.skillValueAt(2, 2, 5), Magic.getParam(2, 5));
		Magic.levelUp((byte) 2);
		Magic.levelUp((byte) 2);
		assertTrue(Magic.isMaxed(2));
		assertEquals(0, Magic.getParam(2, 11));
		assertTrue(Magic.skillValueAt(2, 3, 11) > 0);
	}

	@Test
	public void listsPageAndWrapAtTheEnds() {
		for (int id = 1; id <= 5; id++) {
			h.addBuff(item(2, id));
		}
		GameMenu.pushState(4);
		// Five cards in a list that shows three rows. UP from the top wraps to the last card and
		// pages so rows 3 and 4 show, and DOWN from there wraps back to the first page.
		assertEquals(3, state.visibleCount());
		frame(UP);
		assertEquals(205, state.current().getKey());
		assertEquals(3, state.firstVisible());
		assertEquals(1, state.selectedIndex());
		assertEquals(2, state.visibleCount());
		frame(DOWN);
		assertEquals(201, state.current().getKey());
		assertEquals(0, state.firstVisible());
		assertEquals(3, state.visibleCount());
	}
}
