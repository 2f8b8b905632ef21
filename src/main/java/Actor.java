/*
 * Holds one field actor's state and steps it once per tick for Game. setType copies the type's
 * props row and fills attrs from the monster stats. update advances the animation cursor, turns an
 * actor with no HP left to dying, then runs the step for the state in props[3]. setState,
 * setDirection and restart reset the cursor, and updateFrame picks the animation from state,
 * hurtPhase and facing. Blows arrive through attack or handleEvent and go to takeHit, which takes
 * HP and switches to hurt or dying. When the dying animation ends, onFinish drops the actor from
 * Game's active list; paintHud draws the hit spark and up to two messages, counting them down on
 * each draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Something on the field: the hero or a monster. props[1] is the animation shown, offset the
 * cursor in it ([0] frame, [1] ticks played); the position is props[4] (x centre) and props[5]
 * (y of the feet). The behaviour here is the monster's: Hero overrides it.
 */
public class Actor {
	// the monster anims by state (0 stand, 1 walk, 5 swing, 6 hurt, 8 dying), one per direction after
	private static final short[] stateAnims = {0, 3, 0, 0, 0, 9, 34, 0, 43};

	/**
	 * The type's row as copied by setType; besides the indices in the class comment: 0 indexes
	 * Game.typeFlags, 2 flag bits (128 dead), 3 state, 6 sprite set, 7 half width, 8 height, 9
	 * reach, 15 facing (0 left, 1 right, 2 up, 3 down), 16 step speed.
	 */
	public short[] props;
	/**
	 * Always 58 slots; the ones used here are 0 level, 2 step speed, 4 HP and 5 its max, 6 MP and
	 * 7 its max, 8 attack, 9 defence, and 11 the coins handed to the hero on death.
	 */
	public int[] attrs;
	public int phase;
	/**
	 * 1 after a knock-down hit, 0 after any other; in state 6 it moves the animation three ids on,
	 * from flinch (34) to knocked down (37).
	 */
	public int hurtPhase;
	public short[] offset = new short[2];
	/**
	 * The attacker's facing, so knockBack and flinch push this actor the way the blow travelled: a
	 * hit from an attacker facing right (1) moves it to larger x.
	 */
	public short hitDirection;
	public boolean hitResolved;
	/**
	 * Ticks spent in the current state; setState zeroes it and processAction counts it.
	 */
	public int stateTicks;
	public boolean[] statusFlags = new boolean[4];
	public short[] savedData;
	public short typeId;
	public short skillCooldown;

	/**
	 * True on the tick an animation starts and on each tick its frame changes.
	 */
	private boolean newFrame;
	// message slots: text, kind (0 over the actor, -1 mid-screen), ticks left
	private String[] msgText = new String[2];
	private int[] msgKind = new int[2];
	private int[] msgTicks = new int[2];
	/**
	 * The corner box the spark fills, drawn for the next sparkTicks paintHud calls.
	 */
	private short[] sparkBox;
	private int sparkTicks;

	/** Starts as a fresh actor of the type: its props row, and a monster's stats. */
	public void setType(short type) {
		typeId = type;
		// A copy, so moving or flagging this actor never changes the shared table row.
		props = new short[Tables.actorTypes[type].length];
		System.arraycopy(Tables.actorTypes[type], 0, props, 0, props.length);
		short[] stats = Tables.monsterStats[type];
		attrs = new int[58];
		attrs[0] = stats[0];
		// HP starts full.
		attrs[4] = attrs[5] = stats[1];
		attrs[8] = stats[2];
		attrs[9] = stats[3];
		attrs[10] = stats[4];
		attrs[11] = stats[5];
		attrs[2] = props[16];
	}

	/** One tick: the animation steps, death is noticed, then the state's own step. */
	public boolean update() {
		// Runs first so props[1] matches the current state and facing before the cursor steps.
		updateFrame();
		Animation a = Game.spriteSets[props[6]];
		int anim = props[1];
		// t is the ticks played before this one, and the frame loops: with 4 frames of 2 ticks, t
		// 0 and 1 give frame 0, t 2 gives frame 1, and t 8 wraps back to 0.
		int t = offset[1]++;
		short frame = (short) (t / a.ticks[anim] % a.frames[anim]);
		newFrame = t == 0 || frame != offset[0];
		offset[0] = frame;
		// Also catches HP lost through applyHit; the 128 flag stops this firing again on later
		// ticks.
		if (attrs[4] <= 0 && !hasFlag(128)) {
			props[2] |= 128;
			setState((short) 8);
		}
		// Any state without a step here makes update return false. After a setState above, the
		// switch runs the new state's step on its fresh cursor.
		switch (props[3]) {
			case 0:
				processAction();
				return true;
			case 1:
				processWalk();
				return true;
			case 5:
				updateMotion();
				return true;
			case 6:
				refreshState();
				return true;
			case 8:
				if (isAnimationDone()) {
					onFinish();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Enters a state (0 stand, 1 walk, 5 swing, 6 hurt, 8 dying): the animation restarts from
	 * frame 0 and stateTicks starts again.
	 */
	public void setState(short stateId) {
		props[3] = stateId;
		restart();
		stateTicks = 0;
	}

	/** Picks the animation shown; the cursor goes on. */
	public void setFrame(short anim) {
		props[1] = anim;
	}

	/**
	 * The cursor restarts so the animation for the new facing begins at frame 0.
	 */
	public void setDirection(short direction) {
		props[15] = direction;
		restart();
	}

	private void restart() {
		offset[0] = offset[1] = 0;
		newFrame = false;
		updateFrame();
	}

	/**
	 * The animation is the state's base id, plus 3 when knocked down, plus 0 for left and right
	 * (left is drawn flipped), 1 for up and 2 for down. Example: hurt with hurtPhase 1 facing down
	 * gives 34 + 3 + 2 = 39.
	 */
	public void updateFrame() {
		int s = props[3];
		setFrame((short) (stateAnims[s] + (s == 6 ? hurtPhase * 3 : 0) + (props[15] < 2 ? 0 : props[15] - 1)));
	}

	/**
	 * Steps attrs[2] pixels.
	 */
	public void move(int direction) {
		shift(direction, attrs[2]);
	}

	// moves px in the direction, kept in the field
	private void shift(int direction, int px) {
		// A direction other than 0 to 3 leaves the actor where it is.
		int x = props[4] + (direction == 0 ? -px : direction == 1 ? px : 0);
		int y = props[5] + (direction == 2 ? -px : direction == 3 ? px : 0);
		short[] v = Config.viewArea;
		// The centre stays between x1 plus the half width and x2 minus it, so the body box never
		// leaves the view: with view x 0 to 240 and half width 10, x stays in 10 to 230.
		props[4] = (short) Math.max(v[0] + props[7], Math.min(v[2] - props[7], x));
		// The feet stay between y1 plus the height and y2 - 1, so the whole body stays inside the
		// view.
		props[5] = (short) Math.max(v[1] + props[8], Math.min(v[3] - 1, y));
	}

	public int getDashSpeed() {
		return attrs[2] * 4;
	}

	/** The small lunge of a swing. */
	public void applyMotion() {
		shift(props[15], 2);
	}

	/** Ticks a missed swing skips each tick. */
	public int getFrameShift() {
		// Animation sets 1 for the attack animations 9 to 33 and 0 for the rest.
		return Game.spriteSets[props[6]].shifts[props[1]];
	}

	public boolean isAnimationDone() {
		Animation a = Game.spriteSets[props[6]];
		// True once ticks played reach frames times ticks; with 4 frames of 2 ticks, that happens
		// on the 8th update after a restart.
		return offset[1] >= a.frames[props[1]] * a.ticks[props[1]];
	}

	public boolean isActionFrame() {
		return newFrame;
	}

	public boolean isHitFrame() {
		// Animations with hit frame -1 never match.
		return offset[0] == Game.spriteSets[props[6]].hitFrames[props[1]];
	}

	/** Knocked down: slides away from the blow over the first frames. */
	public void knockBack() {
		// With the 2 ticks a frame Animation gives anims 37 to 39, this pushes 4 px on each of the
		// first four ticks, 16 px in all.
		if (offset[0] < 2) {
			shift(hitDirection, 4);
		}
	}

	/** A flinch: one small step back. */
	public void flinch() {
		// offset[1] is 1 only on the first update after setState(6) restarted the cursor, so the
		// step happens once.
		if (offset[1] == 1) {
			shift(hitDirection, 3);
		}
	}

	/** The hero's end is the end of the game; a monster leaves the field. */
	public void finish() {
		if (this == Game.hero) {
			Game.switchScreen((byte) 2);
			return;
		}
		// The monster's index is removed by sliding the rest down, while its actors slot keeps the
		// object; Game.updateField sees the shift and does not skip the next actor. An actor that
		// is not in the list is left alone.
		for (int i = 0; i < Game.activeCount; i++) {
			if (Game.actors[Game.activeIndices[i]] == this) {
				System.arraycopy(Game.activeIndices, i + 1, Game.activeIndices, i, Game.activeCount - i - 1);
				Game.activeCount--;
				return;
			}
		}
	}

	/**
	 * Runs when the dying animation has played through.
	 */
	public void onFinish() {
		finish();
	}

	/** Stands for a pause, then walks again. */
	public void processAction() {
		// 15 ticks is about 1.1 s at Game's 75 ms frame.
		if (++stateTicks >= 15) {
			setState((short) 1);
		}
	}

	/** Walks toward the hero along the longer axis, and swings once the hero is in reach. */
	public void processWalk() {
		if (heroInReach()) {
			setState((short) 5);
			return;
		}
		int dx = Game.hero.getX() - getX();
		int dy = Game.hero.getY() - getY();
		// The longer axis wins and a tie counts as horizontal: dx -30 and dy 10 give 0, left.
		short dir = (short) (Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3));
		// Only a real turn restarts the animation; otherwise the walk cycle would restart on every
		// tick.
		if (dir != props[15]) {
			setDirection(dir);
		}
		move(dir);
	}

	boolean heroInReach() {
		// True when the reach box in front overlaps the hero's body box.
		return StreamUtil.intersects(getAttackBox(), Game.hero.getBodyBox());
	}

	/** A swing plays through, then a pause. */
	public void updateMotion() {
		if (isAnimationDone()) {
			// Standing then leads back to walking after processAction's pause.
			setState((short) 0);
		}
	}

	public void refreshState() {
		if (hurtPhase == 1) {
			knockBack();
		} else {
			flinch();
		}
		if (isAnimationDone()) {
			// Cleared so the next hurt starts as a flinch unless the new blow knocks down.
			hurtPhase = 0;
			setState((short) 0);
		}
	}

	/** The attacker hits this actor; false when it cannot be hit. */
	public boolean attack(Actor attacker) {
		// The attacker's facing becomes the push direction.
		return takeHit(attacker.getAttackPower(), attacker.props[15], attacker.getHitType());
	}

	/** The hit and its message; a monster brought to 0 HP dies and rewards the hero. */
	private boolean takeHit(int power, short direction, int hitType) {
		// A dead actor, or one with flag 0x1000 or 256, takes no hit and shows nothing.
		if (hasFlag(128) || hasFlag(0x1000) || hasFlag(256)) {
			return false;
		}
		// Defence is attrs[9], and at least 1 HP is always lost.
		int damage = calcDamage(power, attrs[9]);
		// The "$" makes paintHud draw the number in red over the actor.
		showMessage(0, "$-" + damage);
		loseHp(damage, direction, hitType);
		// The hurt state is entered first, so at 0 HP dying replaces it straight away.
		setState((short) 6);
		// loseHp floors HP at 0, so an exact 0 means this blow killed; setting 128 here keeps
		// update from switching to dying again, and the reward is paid only once.
		if (attrs[4] == 0) {
			props[2] |= 128;
			setState((short) 8);
			Game.hero.onKill(this);
			Game.hero.addCoins(attrs[11]);
		}
		return true;
	}

	public int calcDamage(int power, int defense) {
		// Power 12 against defence 5 gives 7; power 3 against defence 5 gives 1.
		return Math.max(1, power - defense);
	}

	public void applyHit(Actor attacker, byte hitType) {
		// Takes HP without the flag checks, the message or a state change; a kill is picked up by
		// update's check on the next tick.
		loseHp(calcDamage(attacker.getAttackPower(), attrs[9]), attacker.props[15], hitType);
	}

	private void loseHp(int damage, short direction, int hitType) {
		attrs[4] = Math.max(0, attrs[4] - damage);
		hitDirection = direction;
		// Only hit type 2 knocks down.
		hurtPhase = hitType == 2 ? 1 : 0;
	}

	/** 2 knocks down: the hero's last combo step and skills. */
	public int getHitType() {
		// A swing (state 5) with phase 4 or more gives hit type 2.
		return props[3] == 5 && phase >= 4 ? 2 : 0;
	}

	public int getAttackPower() {
		return attrs[8];
	}

	public boolean hasFlag(int flag) {
		return (props[2] & flag) != 0;
	}

	public void restoreHp(int amount) {
		attrs[4] = Math.min(attrs[4] + amount, attrs[5]);
	}

	public void restoreMp(int amount) {
		attrs[6] = Math.min(attrs[6] + amount, attrs[7]);
	}

	public void recalcStats() {
		// Pulls HP and MP back into 0 to their max, for use after a max has changed.
		attrs[4] = Math.max(0, Math.min(attrs[4], attrs[5]));
		attrs[6] = Math.max(0, Math.min(attrs[6], attrs[7]));
	}

	public short[] getBodyBox() {
		// {left, top, right, bottom}, with the feet as the bottom: x 100, y 200, half width 10 and
		// height 30 give {90, 170, 110, 200}.
		return new short[]{(short) (props[4] - props[7]), (short) (props[5] - props[8]), (short) (props[4] + props[7]), props[5]};
	}

	/** The reach in front of the facing. */
	public short[] getAttackBox() {
		short[] b = getBodyBox();
		// Sideways the box is the front half of the body plus the reach; up and down it is the
		// whole body stretched by the reach. Facing right with reach 16, the box above becomes
		// {100, 170, 126, 200}.
		switch (props[15]) {
			case 0:
				b[2] = props[4];
				b[0] -= props[9];
				break;
			case 1:
				b[0] = props[4];
				b[2] += props[9];
				break;
			case 2:
				b[1] -= props[9];
				break;
			default:
				b[3] += props[9];
				break;
		}
		return b;
	}

	public int getX() {
		return props[4];
	}

	public int getY() {
		return props[5];
	}

	/** Shows where the blow landed, and the hero's combo count. */
	public void markHit(short[] box) {
		// Lasts 3 paintHud draws; showScore belongs to Hero.
		sparkBox = box;
		sparkTicks = 3;
		Hero.showScore = true;
	}

	/** Kind 0 floats over the actor, -1 is a notice mid-screen; "$" marks a number. */
	public void showMessage(int kind, String text) {
		// Replaces the slot with fewer ticks left, the older message; on a tie slot 0.
		int slot = msgTicks[0] <= msgTicks[1] ? 0 : 1;
		msgText[slot] = text;
		msgKind[slot] = kind;
		msgTicks[slot] = 13;
	}

	public void paintHud(Graphics g, int cx, int cy) {
		// The spark and messages count down per draw, not per update.
		if (sparkTicks > 0) {
			sparkTicks--;
			g.setColor(0xffff80);
			g.fillRect(sparkBox[0], sparkBox[1], sparkBox[2] - sparkBox[0], sparkBox[3] - sparkBox[1]);
		}
		for (int i = 0; i < 2; i++) {
			if (msgTicks[i] > 0) {
				msgTicks[i]--;
				String text = msgText[i];
				// A leading "$" marks a number: red, with the "$" left out.
				boolean number = text.charAt(0) == '$';
				g.setColor(number ? 0xff3030 : 0xffff00);
				if (number) {
					text = text.substring(1);
				}
				// A message of any kind other than 0 goes to the middle of the screen, slot 0 at y
				// 160 and slot 1 at y 180.
				if (msgKind[i] == 0) {
					// rises two pixels a tick over the head
					g.drawString(text, cx, cy - props[8] - (13 - msgTicks[i]) * 2, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString(text, 120, 160 + i * 20, Graphics.HCENTER | Graphics.BASELINE);
				}
			}
		}
	}

	/** The rage attack (126): a hostile actor in view takes a knock-down blow that grows with the rage level. */
	public boolean handleEvent(Event event) {
		// Reacts only to event 126, only when bit 1 of its type's flag is set, and only while its
		// position is inside the view box.
		if (event.id != 126 || (Game.typeFlags[props[0]] & 1) == 0 || !StreamUtil.contains(getX(), getY(), Config.viewArea)) {
			return false;
		}
		// Power is the hero's attack times (1 + rage level) / 2: attack 20 at rage level 2 gives
		// 30. The actor is pushed away from the hero, left when it stands to the hero's left.
		return takeHit(Game.hero.getAttackPower() * (1 + Game.rageLevel) / 2, (short) (getX() < Game.hero.getX() ? 0 : 1), 2);
	}
}
