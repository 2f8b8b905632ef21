/*
 * Exercises the play field without the menu. Each test rebuilds a fresh Hero as the only actor,
 * adds monsters with add, and advances with tick, which repeats the game's update loop over
 * activeIndices and then calls Input.endFrame. Keys are held with Input.keyDown across ticks or
 * tapped for a single tick with press. The assertions read props, attrs and private fields by
 * reflection to check movement, attacks, damage, experience, the rage gauge and death. By what
 * these tests expect, props[3] is the current action: 0 stands, 1 walks, 5 swings, 8 dies and 9
 * dashes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The field as Game joins it: Hero and monsters updated tick by tick, keys through Input. */
public class FieldTest {
	private Hero h;

	@BeforeClass
	public static void up() throws Exception {
		Emu.start();
	}

	/** Back to the title the game left, for the tests that follow in this JVM. */
	@AfterClass
	public static void down() {
		Game.screenId = 2;
	}

	@Before
	public void field() {
		// Fresh sprite sets, skill levels and key state for every test, so nothing carries over
		// from the previous one.
		for (int i = 0; i < 6; i++) {
			Game.spriteSets[i] = new Animation(i);
		}
		Magic.reset();
		Input.clear();
		h = new Hero();
		h.setType((short) 0);
		h.reset();
		Game.hero = h;
		// An eight-slot actor table holds the hero at index 0 with activeCount 1, and add appends
		// after it.
		Game.actors = new Actor[8];
		Game.actors[0] = h;
		Game.activeIndices[0] = 0;
		Game.activeCount = 1;
		Game.screenId = 4;
	}

	/**
	 * Places a monster of the given type at x with props[5] set to 200, and appends it at the next
	 * index of both actors and activeIndices. At most seven fit beside the hero in the eight-slot
	 * table.
	 */
	private Monster add(int type, int x) {
		Monster m = new Monster();
		m.setType((short) type);
		m.props[4] = (short) x;
		m.props[5] = 200;
		int i = Game.activeCount++;
		Game.actors[i] = m;
		Game.activeIndices[i] = i;
		return m;
	}

	/** n ticks the way Game runs them. */
	private void tick(int n) {
		for (; n > 0; n--) {
			for (int i = 0; i < Game.activeCount; i++) {
				Actor a = Game.actors[Game.activeIndices[i]];
				a.update();
				// If an update leaves a different actor at this index, i steps back so that slot
				// is updated again and no actor is skipped.
				if (a != Game.actors[Game.activeIndices[i]]) {
					i--;
				}
			}
			// After endFrame, a key that is still held no longer counts as newly pressed, as
			// GameTest shows.
			Input.endFrame();
		}
	}

	private void press(int bit) {
		Input.keyDown(bit);
		tick(1);
		Input.keyUp(bit);
	}

	/**
	 * Joins the first two slots of the private msgText array with a bar, so a test can search the
	 * floating text for a substring.
	 */
	private static String message(Actor a) throws Exception {
		java.lang.reflect.Field f = Actor.class.getDeclaredField("msgText");
		f.setAccessible(true);
		String[] slots = (String[]) f.get(a);
		return slots[0] + "|" + slots[1];
	}

	/**
	 * The raw comboCount is divided by 20, so a raw 40 reads as a combo of 2.
	 */
	private int combo() throws Exception {
		java.lang.reflect.Field f = Hero.class.getDeclaredField("comboCount");
		f.setAccessible(true);
		return f.getInt(h) / 20;
	}

	@Test
	public void moveAndDash() {
		Input.keyDown(8);
		tick(1);
		assertEquals(1, h.props[3]);
		tick(3);
		assertEquals(138, h.getX());
		Input.keyUp(8);
		tick(1);
		assertEquals(0, h.props[3]);
		// a double tap left dashes four steps a frame, then stands
		press(4);
		tick(1);
		press(4);
		assertEquals(9, h.props[3]);
		assertEquals(0, h.props[15]);
		tick(10);
		assertEquals(0, h.props[3]);
		// 138 - 4 * 24 is 42, the x the swing below starts from.
		assertEquals(138 - 4 * 24, h.getX());
		// a swing lunges a little each frame, and one that misses recovers a tick early
		press(16384);
		tick(6);
		assertEquals(5, h.props[3]);
		tick(1);
		assertEquals(0, h.props[3]);
		assertEquals(42 - 4 * 2, h.getX());
		// the field's edge holds
		h.props[4] = 12;
		h.move(0);
		assertEquals(10, h.getX());
		// * switches the toggle on, and the next press off
		press(16);
		assertTrue(Game.toggleFlag);
		press(16);
		assertFalse(Game.toggleFlag);
	}

	@Test
	public void comboKillsGivesExpAndLevels() throws Exception {
		Monster m = add(1, 150);
		h.props[2] |= 0x1000;
		h.attrs[10] = 45;
		// With FIRE held, each landed swing takes 10 of the monster's HP (30, 20, 10, 0) while the
		// combo and the hero's phase count up. The third swing kills.
		Input.keyDown(16384);
		tick(6);
		assertEquals(20, m.attrs[4]);
		assertEquals(6, m.props[3]);
		assertEquals(153, m.getX());
		assertTrue(message(m).indexOf("$-10") >= 0);
		assertTrue(Hero.showScore);
		assertEquals(0, h.phase);
		tick(8);
		assertEquals(10, m.attrs[4]);
		assertEquals(2, combo());
		assertEquals(1, h.phase);
		tick(8);
		assertEquals(0, m.attrs[4]);
		assertTrue(m.hasFlag(128));
		assertEquals(3, combo());
		// the kill: its gold and exp, exp past 50 is level 2 with its points and full HP
		assertEquals(5, h.attrs[11]);
		assertEquals(2, h.attrs[0]);
		// 45 exp plus the 12 this monster gives is 57; the level-up takes 50 and leaves 7.
		assertEquals(7, h.attrs[10]);
		assertEquals(100, h.getSkillPoints());
		assertEquals(h.attrs[5], h.attrs[4]);
		assertEquals(140, h.attrs[5]);
		Input.keyUp(16384);
		// After the key is released, 19 ticks are enough for the dead monster to leave the active
		// list and for the combo to drop to 0.
		tick(19);
		assertEquals(1, Game.activeCount);
		assertEquals(0, combo());
		// the combo label and count show
		Image img = Image.createImage(240, 320);
		// fillRect in the default black clears the image, so lit, which looks for any non-black
		// pixel, sees only what paintHud draws.
		img.getGraphics().fillRect(0, 0, 240, 320);
		Hero.showScore = true;
		h.paintHud(img.getGraphics(), 120, 200);
		assertTrue(lit(img, 180, 30, 45, 22));
		assertFalse(lit(img, 140, 30, 20, 22));
	}

	/**
	 * Copies the w by hgt block at (x, y) and returns true at the first pixel whose RGB, with
	 * alpha ignored, is not zero.
	 */
	private static boolean lit(Image img, int x, int y, int w, int hgt) {
		int[] px = new int[w * hgt];
		img.getRGB(px, 0, w, x, y, w, hgt);
		for (int i = 0; i < px.length; i++) {
			if ((px[i] & 0xffffff) != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void skillCostsManaAndCoolsDown() throws Exception {
		Monster m = add(1, 150);
		h.props[2] |= 0x1000;
		// Bit 32 casts the skill. The last press shows the cost: exactly 8 mana is enough and
		// leaves 0.
		press(32);
		assertEquals(5, h.phase);
		assertEquals(32, h.attrs[6]);
		tick(5);
		// the skill's power: attack 12 + 10, hit type 2 knocks down
		assertEquals(10, m.attrs[4]);
		assertEquals(1, m.hurtPhase);
		tick(10);
		assertEquals(0, h.props[3]);
		// Fifteen ticks after the cast it is still cooling down, so the press changes neither the
		// action nor the mana and only shows a message. After 30 more ticks, 7 mana is one short.
		press(32);
		assertEquals(0, h.props[3]);
		assertEquals(32, h.attrs[6]);
		assertTrue(message(h).indexOf("\u6280\u80fd\u672a\u5c31\u7eea") >= 0);
		tick(30);
		h.attrs[6] = 7;
		press(32);
		assertEquals(0, h.props[3]);
		assertEquals(7, h.attrs[6]);
		assertTrue(message(h).indexOf("\u9b54\u6cd5\u4e0d\u8db3") >= 0);
		h.attrs[6] = 8;
		press(32);
		assertEquals(5, h.props[3]);
		assertEquals(0, h.attrs[6]);
	}

	@Test
	public void rageAttackHitsHostilesInView() {
		Monster near = add(1, 150);
		Monster far = add(2, 40);
		h.attrs[44] = 75;
		// A gauge of 75 gives rage level 4, empties the gauge and sets timers[77] to 5.
		press(1024);
		assertEquals(4, Game.rageLevel);
		assertEquals(0, h.attrs[44]);
		assertEquals(5, Game.timers[77]);
		// power 12 * (1 + 4) / 2 = 30 less defense, a knock-down, the hero untouched
		assertEquals(2, near.attrs[4]);
		assertEquals(35, far.attrs[4]);
		assertEquals(1, far.hurtPhase);
		tick(4);
		// The knock-down pushes the far monster back from x 40 to 24 over four ticks.
		assertEquals(24, far.getX());
		assertEquals(120, h.attrs[4]);
		h.attrs[44] = 90;
		press(1024);
		assertTrue(near.hasFlag(128) && far.hasFlag(128));
		// The two kills pay the gold and exp of monster types 1 and 2: 5 + 12 gold and 12 + 25
		// exp.
		assertEquals(5 + 12, h.attrs[11]);
		assertEquals(12 + 25, h.attrs[10]);
	}

	@Test
	public void fullGaugeTransformsAndChangesBack() {
		int[] before = (int[]) h.attrs.clone();
		h.attrs[44] = 100;
		// A full gauge transforms the hero (action 17) instead of making a rage attack. Sixteen
		// ticks later props[6] is 2 and attrs[8] and attrs[9] have risen by 8 and 3.
		press(1024);
		assertEquals(17, h.props[3]);
		assertEquals(0, h.attrs[44]);
		tick(16);
		assertEquals(2, h.props[6]);
		assertEquals(before[8] + 8, h.attrs[8]);
		assertEquals(before[9] + 3, h.attrs[9]);
		h.changeMode((short) 1);
		assertEquals(1, h.props[6]);
		// changeMode(1) must restore the exact snapshot, including after a second round trip.
		assertArrayEquals(before, h.attrs);
		h.changeMode((short) 2);
		h.changeMode((short) 1);
		assertArrayEquals(before, h.attrs);
	}

	@Test
	public void rageLevelFollowsGauge() {
		// The pairs fit one level for every 10 points from 40, e.g. 75 gives 1 + 35 / 10 = 4,
		// capped at 6 below the full gauge.
		int[][] cases = {{40, 1}, {49, 1}, {50, 2}, {95, 6}, {99, 6}};
		for (int i = 0; i < cases.length; i++) {
			Game.rageLevel = 0;
			h.attrs[44] = cases[i][0];
			press(1024);
			assertEquals(cases[i][1], Game.rageLevel);
			tick(1);
		}
		// Below 40 the key does nothing: the gauge is kept and the hero stays standing.
		h.attrs[44] = 39;
		press(1024);
		assertEquals(39, h.attrs[44]);
		assertEquals(0, h.props[3]);
	}

	@Test
	public void monsterWalksSwingsAndHurtsHero() throws Exception {
		// A type-1 monster walks 3 a tick from x 200 and starts its swing within 15 ticks. Its hit
		// takes 4 HP from the hero's 120, puts the hero into action 6 and adds 10 to the gauge.
		Monster m = add(1, 200);
		tick(1);
		assertEquals(197, m.getX());
		assertEquals(0, m.props[15]);
		tick(14);
		assertEquals(5, m.props[3]);
		tick(5);
		assertEquals(116, h.attrs[4]);
		assertEquals(6, h.props[3]);
		assertEquals(10, h.attrs[44]);
		assertTrue(message(h).indexOf("$-4") >= 0);
		tick(6);
		assertEquals(0, h.props[3]);
		// after its swing it pauses before the next
		assertEquals(0, m.props[3]);
		// a potion is taken at 30% HP
		h.addBuff(Item.create((short) 1, (short) 3));
		h.attrs[4] = 30;
		tick(1);
		// The potion restores 50 HP, from 30 to 80, and uses up the reserve.
		assertEquals(80, h.attrs[4]);
		assertEquals(0, h.reserve.size());
	}

	@Test
	public void damageAndDeath() {
		Monster m = add(3, 60);
		// Damage here is the first argument less the second, but never below 1: 16 - 9 gives 7,
		// while 3 - 9 still gives 1.
		assertEquals(1, m.calcDamage(3, 9));
		assertEquals(7, m.calcDamage(16, 9));
		// The receiver of attack is the one hit and the argument is the attacker. With 0x1000 set
		// in its props[2], the monster is not hit. Without it, the 2-HP monster dies (action 8)
		// and the hero gains 30 gold and a level, while a second hit on the dying monster returns
		// false.
		m.props[2] |= 0x1000;
		assertFalse(m.attack(h));
		m.props[2] &= ~0x1000;
		m.attrs[4] = 2;
		assertTrue(m.attack(h));
		assertEquals(8, m.props[3]);
		assertFalse(m.attack(h));
		assertEquals(2, h.attrs[0]);
		assertEquals(30, h.attrs[11]);
		// the big monster knocks the hero down; at 0 HP the hero dies and the game is over
		Monster big = add(3, 140);
		assertTrue(h.attack(big));
		// The big monster's hit costs the hero 22 less attrs[9].
		assertEquals(h.attrs[5] - 22 + h.attrs[9], h.attrs[4]);
		assertEquals(1, h.hurtPhase);
		h.attrs[4] = 0;
		tick(1);
		assertTrue(h.hasFlag(128));
		assertEquals(8, h.props[3]);
		// Twelve ticks after death the game is back on screen 2.
		tick(12);
		assertEquals(2, Game.screenId);
	}
}
