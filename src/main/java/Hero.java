/*
 * Drives the player character as an Actor subclass. Each update() tick reads Input into nextAction
 * and nextDirection. After super.update(), the current state in props[3] routes those to
 * processAction, processWalk or processMove, while updateMotion runs the attack combo and
 * refreshState runs the hurt state. Around this it keeps experience and levels on a cubic growth
 * table, equipment and consumable stacks in two Hashtables keyed by item-key strings, skill
 * casting with per-skill cooldowns, and a combo counter and rage gauge drawn by paintHud. save and
 * load stream these fields in one fixed order that both must keep.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	/**
	 * paintHud consumes this flag: while true it rewrites the combo label and digits, then clears
	 * it, so each raise redraws the counter once.
	 */
	static boolean showScore = false;
	/**
	 * Hit counter scaled by 20. tryHitTargets adds 20 and rounds down to a multiple of 20, and
	 * update adds 1 per tick and zeroes it when the remainder reaches 19. Example: after a hit it
	 * is 60; 19 idle ticks later it reaches 79 and resets, so the combo lapses.
	 */
	private int comboCount = 0;

	// animation frames per state; each phase holds four directions
	private static short[][] frameTable = {
			{0, 0, 1, 2},
			{3, 3, 4, 5},
			{0, 0, 1, 2},
			{0, 0, 1, 2},
			{3, 3, 4, 5},
			{9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17,
			 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26,
			 27, 27, 28, 29, 33, 33, 33, 33,
			 30, 30, 31, 32},
			{34, 34, 35, 36, 37, 37, 38, 39},
			{0, 0, 1, 2},
			{43, 43, 44, 45},
			{6, 6, 7, 8}, new short[0], new short[0], new short[0],
			new short[0], new short[0], new short[0],
			{40, 40, 41, 42}, {77, 77, 77, 77}
	};

	/**
	 * Counts only ticks where neither flag 128 nor 256 is set; the regen interval in update is
	 * measured on it, and it is saved and loaded.
	 */
	private int tickCounter;
	/**
	 * -1 means no action this tick; update clears it every tick, so a queued action lasts one tick
	 * unless a state handler consumes it.
	 */
	private short nextAction;
	/**
	 * -1 means no turn; otherwise a direction 0 to 3 as used by props[15].
	 */
	private short nextDirection;
	/**
	 * Raised by checkLevelUp; paintHud draws frame 50 until selectFrame returns {0,0}, then lowers
	 * it.
	 */
	private boolean showLevelUp;
	private short[] levelUpFrame = new short[2];
	/**
	 * Static and saved with the hero. While true, updateFrame keeps the current frame and
	 * updateMotion drops every queued action.
	 */
	private static boolean locked;
	/**
	 * When true, onKill doubles the experience taken from the defeated actor.
	 */
	public static boolean doubleExpMode = false;

	private short[] pendingFrame = new short[2];

	/**
	 * Set when the state 10 animation ends and cleared when the state 11 one ends; setState reads
	 * it to pick the rage variants.
	 */
	private boolean rageMode = false;
	/**
	 * The four bonus fields are static so setActive can subtract exactly the amounts that the
	 * state 17 ending or changeMode added.
	 */
	public static int bonusStep;
	public static int bonusAttack;
	public static int bonusDefense;
	public static int bonusSpeed;

	/**
	 * Set by updateMotion when an attack is queued in time; decides whether the finished combo
	 * phase advances or returns to idle, and every setState clears it.
	 */
	private boolean comboChained = false;

	/**
	 * Maps each growth-curve row to the attrs slot it feeds; rows holding -1 are skipped, so only
	 * attrs 5, 7, 8, 9 and 26 follow the level.
	 */
	private static final short[] levelStatIndex = {
			-1, -1, 5, -1, 7, 8, 9, -1, -1, -1, -1, 26
	};

	private short[] slotIds = new short[15];

	/**
	 * Input masks for the four skill buttons, scanned in order; the first pressed one whose slot
	 * is not -1 chooses the skill.
	 */
	private static int[] magicKeys = {32, 64, 256, 512};
	/**
	 * saveMagic writes each entry as a short, and loadMagic overwrites only the entries read as
	 * non-negative.
	 */
	private static int[] savedMagic = new int[4];
	/**
	 * Slot index to skill id; -1 marks an empty slot.
	 */
	private static int[] magicSlots = {0, 1, 2, 3};
	/**
	 * Filled by loadMagicSprites, which must run before drawMagic indexes it.
	 */
	private static short[][] magicRects;
	/**
	 * Set in attack from the attacker's hit type and read later by refreshState to choose between
	 * knockBack and flinch.
	 */
	private static byte hitTypeTaken;

	/**
	 * Remaining cooldown ticks indexed by skill id, not by slot; update counts each down to zero.
	 */
	private int[] magicCooldown = new int[4];
	/**
	 * Equipment keyed by String.valueOf(item key); attrs 28, 29, 32 and 33 hold the keys of
	 * equipped items, or -1.
	 */
	public Hashtable inventory = new Hashtable();
	/**
	 * Consumable stacks used by consumeBuff and consumeItem; save writes only their info arrays.
	 */
	public Hashtable reserve = new Hashtable();
	/**
	 * Four HUD effect slots that reset fills through allocEffect; paintHud draws all four and
	 * relies on them being present.
	 */
	private Effect[] effects = new Effect[4];

	static {
		hitTypeTaken = 0;
	}

	/**
	 * Clamps the coin total in attrs[11] to 0..999999 and returns true in every case. Example:
	 * 999990 plus 20 stores 999999, and 3 minus 5 stores 0.
	 */
	public final boolean addCoins(int delta) {
		int newTotal = attrs[11] + delta;
		if (newTotal > 999999) {
			newTotal = 999999;
		} else if (newTotal < 0) {
			newTotal = 0;
		}
		attrs[11] = newTotal;
		return true;
	}

	public final void reset() {
		// The first reset fills the four empty effect slots. On later calls allocEffect finds no
		// null slot and returns -1, so the existing effects stay in place.
		allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
		allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
		allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
		allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
		// Discarding the old array zeroes every slot not assigned below, which is why the later
		// stat code may add to attrs without clearing first.
		attrs = new int[58];
		attrs[2] = props[16];
		attrs[37] = props[19];
		attrs[10] = 0;
		attrs[3] = props[17];
		attrs[21] = props[18];
		// Equipment slots start at -1, meaning nothing equipped; equipItem, unequipSlot and
		// getEquipDelta test or look up this value.
		attrs[29] = -1;
		attrs[30] = -1;
		attrs[31] = -1;
		attrs[32] = -1;
		attrs[28] = -1;
		attrs[33] = -1;
		attrs[34] = 0;
		attrs[35] = 0;
		attrs[36] = 5;
		attrs[41] = 100;
		attrs[12] = 0;
		attrs[13] = 0;
		attrs[14] = 0;
		attrs[18] = 0;
		attrs[19] = 0;
		attrs[20] = 0;
		attrs[15] = 0;
		attrs[16] = 0;
		attrs[17] = 0;
		attrs[25] = 0;
		attrs[23] = 0;
		attrs[24] = 0;
		attrs[44] = 0;
		attrs[45] = 100;
		attrs[49] = attrs[51] = 3;
		// Passing true skips removing an old level's share, since attrs was just zeroed. With
		// level 1, prevLevel is 0, so each curve adds only its coeffD/100 term. setLevel also
		// fills attrs[4] and attrs[6] from attrs[5] and attrs[7].
		setLevel((short) 1, true);
		for (int i = 0; i < slotIds.length; i++) {
			slotIds[i] = -1;
		}
		attrs[38] = props[20];
		attrs[39] = 0;
		attrs[40] = 15;
		// -1 means no pending item animation; paintHud draws only when this is non-negative.
		attrs[43] = -1;
	}

	/**
	 * paintHud plays this item's animation in sprite set props[6] until its frame query returns
	 * {0,0}, then clears attrs[43].
	 */
	public final void setPendingItem(int itemId) {
		attrs[43] = itemId;
	}

	public final void paintHud(Graphics g, int cx, int cy) {
		if (attrs[43] >= 0) {
			Game.spriteSets[props[6]].selectFrame((short) attrs[43], pendingFrame);
			// selectFrame writing {0,0} marks the end of the animation, so attrs[43] is cleared
			// and the item stops being drawn.
			if (pendingFrame[0] == 0 && pendingFrame[1] == 0) {
				attrs[43] = -1;
			} else {
				Game.spriteSets[props[6]].drawFrame(g, attrs[43], pendingFrame[0], cx, cy, false);
			}
		}
		// The base HUD is drawn between the pending item and the level-up animation, so the
		// level-up frame appears on top of it.
		super.paintHud(g, cx, cy);
		if (showLevelUp) {
			Game.spriteSets[props[6]].selectFrame((short) 50, levelUpFrame);
			if (levelUpFrame[0] == 0 && levelUpFrame[1] == 0) {
				showLevelUp = false;
			} else {
				Game.spriteSets[props[6]].drawFrame(g, 50, levelUpFrame[0], cx, cy, false);
			}
		}
		if (showScore) {
			// combo counter: label in slot 0, digits in slots 1 to 3
			spawnEffect(0, Game.effectSprite, (short) 22, 0, 0, false, (byte) 1);
			showScore = false;
			// Digit frames are 10 plus the digit. Example: comboCount 260 gives 13, so slot 2 gets
			// frame 11 and slot 1 gets frame 13. Slot 3 is not respawned below 100, so it keeps
			// whatever it held before.
			int score = comboCount / 20;
			if (score >= 100) {
				spawnEffect(3, Game.effectSprite, (short) (10 + score / 100), 0, 0, false, (byte) 1);
			}
			if (score >= 10) {
				spawnEffect(2, Game.effectSprite, (short) (10 + score % 100 / 10), 0, 0, false, (byte) 1);
			}
			if (score >= 0) {
				spawnEffect(1, Game.effectSprite, (short) (10 + score % 10), 0, 0, false, (byte) 1);
			}
		}
		// The four effects are drawn right to left in 20-pixel steps, slot 0 at x 210 and slot 3
		// at x 150.
		effects[0].draw(g, 210, 50, 100);
		effects[1].draw(g, 190, 50, 100);
		effects[2].draw(g, 170, 50, 100);
		effects[3].draw(g, 150, 50, 100);
	}

	/**
	 * Same clamp as addCoins, applied to the skill points in attrs[27].
	 */
	public final boolean addSkillPoints(int delta) {
		int newTotal = attrs[27] + delta;
		if (newTotal > 999999) {
			newTotal = 999999;
		} else if (newTotal < 0) {
			newTotal = 0;
		}
		attrs[27] = newTotal;
		return true;
	}

	public final int getSkillPoints() {
		return attrs[27];
	}

	/**
	 * Applies a hit dealt to the hero by the given actor. Damage comes from that actor's attrs[8]
	 * against this hero's attrs[9]. State 5 in phases 5 to 8 ignores the hit and returns false.
	 * The listed states take it and return true, and any other state returns false. Bit 0x1000 of
	 * props[2] skips the damage but still counts as taken.
	 */
	public final boolean attack(Actor target) {
		if (props[3] == 5 && (phase == 5 || phase == 6 || phase == 7 || phase == 8)) {
			return false;
		}
		switch (props[3]) {
			case 0:
			case 1:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
			case 14:
				if ((props[2] & 0x1000) != 4096) {
					int damage = calcDamage(target.attrs[8], attrs[9]);
					if (damage > 0) {
						showMessage(0, "$" + String.valueOf(-damage));
					}
					// With flag 128 the hero goes to state 8 and keeps its old hit direction.
					// Otherwise it records the attacker's facing and hit type and enters the hurt
					// state 6.
					if (hasFlag(128)) {
						setState((short) 8);
					} else {
						hitDirection = target.props[15];
						hitTypeTaken = (byte) target.getHitType();
						applyHit(target, hitTypeTaken);
						setState((short) 6);
					}
				}
				// Each hit taken adds 10 to the rage gauge attrs[44], capped at attrs[45], which
				// reset sets to 100.
				if (Game.rageEnabled != 0) {
					attrs[44] += 10;
					attrs[44] = Math.min(attrs[44], attrs[45]);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Forwards events to Actor only in the same states that attack accepts: 0, 1, 3, 5, 9, 12, 13
	 * and 14.
	 */
	public final boolean handleEvent(Event event) {
		if ((this.props[3] == 0) || (this.props[3] == 12)
				|| (this.props[3] == 1) || (this.props[3] == 13)
				|| (this.props[3] == 14) || (this.props[3] == 9)
				|| (this.props[3] == 3) || (this.props[3] == 5)) {
			return super.handleEvent(event);
		}
		return false;
	}

	public final void setState(short stateId) {
		// in rage mode the basic states use their rage variants
		if (rageMode) {
			switch (stateId) {
				case 0:
					stateId = 12;
					break;
				case 1:
					stateId = 13;
					break;
				case 9:
					stateId = 14;
					break;
			}
		}
		// Every state change, including a repeated setState(5) between combo phases, clears
		// comboChained. Each phase therefore needs its own attack input, and hitResolved is set so
		// updateMotion adds no frame shift until the next hit frame clears it.
		super.setState(stateId);
		this.comboChained = false;
		this.hitResolved = true;
	}

	/**
	 * Picks a frame as frameTable[state][direction + phaseIndex * 4]. The phase index is used only
	 * in state 5, and hurtPhase only in state 6. Example: state 5, phase 2, direction 3 gives
	 * index 11, the fourth entry of phase 2's group of four.
	 */
	public final void updateFrame() {
		int frameIndex = 0;
		switch (this.props[3]) {
			case 5:
				frameIndex = phase;
				break;
			case 6:
				frameIndex = hurtPhase;
				break;
			case 15:
				frameIndex = 0;
				break;
		}
		if (!locked) {
			super.setFrame(frameTable[this.props[3]][this.props[15] + (frameIndex << 2)]);
		}
	}

	public final boolean update() {
		// Advances the combo counter; see comboCount for how a lapse of 19 idle ticks zeroes it.
		comboCount++;
		if (comboCount % 20 == 19) {
			comboCount = 0;
		}
		// use a potion automatically when health or mana drops to 30%
		if (attrs[4] <= attrs[5] * 30 / 100) {
			// Tries the reserve stacks created as Item.create(1, 3) and then (1, 4), stopping at
			// the first that consumeBuff finds and uses.
			for (int i = 3; i <= 4; i++) {
				if (consumeBuff(Item.create((short) 1, (short) i))) {
					break;
				}
			}
		}
		// The same check on attrs[6] against attrs[7], trying keys (1, 5) then (1, 6).
		if (attrs[6] <= attrs[7] * 30 / 100) {
			for (int i = 5; i <= 6; i++) {
				if (consumeBuff(Item.create((short) 1, (short) i))) {
					break;
				}
			}
		}
		for (int i = 0; i < magicCooldown.length; i++) {
			if (magicCooldown[i] > 0) {
				magicCooldown[i]--;
			}
		}
		// With flag 128 or 256 set, input, regen and the tick counter are all skipped for this
		// tick.
		if (!hasFlag(128) && !hasFlag(256)) {
			tickCounter++;
			if (Magic.isLearned(7)) {
				int regenDelay = Magic.getParam(7, 12);
				// Converts the regen delay in seconds to ticks. Example: 5 seconds at a frameDelay
				// of 100 ms heals attrs[34] and attrs[35] every 50 ticks.
				if (tickCounter % (regenDelay * 1000 / Game.frameDelay) == 0) {
					restoreHp(attrs[34]);
					restoreMp(attrs[35]);
				}
			}
			this.nextAction = -1;
			// Input is read only while bit 0x2000 of props[2] is clear and statusFlags[2] is
			// false.
			if (((props[2] & 0x2000) != 8192) && (!this.statusFlags[2])) {
				this.nextAction = -1;
				this.nextDirection = -1;
				int activeSkill = -1;
				for (int k = 0; k < magicKeys.length; k++) {
					if (Input.pressed(magicKeys[k]) && (magicSlots[k] >= 0)) {
						activeSkill = magicSlots[k];
						break;
					}
				}
				// In idle states the checks run in priority order: key 1024, then attack, then
				// double-tap dash, then held walk, then turn on press only, then skill. A skill is
				// cast only on a tick with no movement or attack input. Mask 1 maps to direction
				// 2, mask 2 to 3, mask 4 to 0 and mask 8 to 1. In rage idle (12) a held direction
				// dashes instead of walking.
				switch (this.props[3]) {
					case 0:
					case 12:
						if (Input.pressed(1024)) {
							this.nextAction = 11;
							this.nextDirection = this.props[15];
						} else if (Input.pressed(16384) || Input.held(16384)) {
							this.nextAction = 3;
							this.nextDirection = this.props[15];
						} else if (Input.isDoubleTapped(1)) {
							this.nextAction = 2;
							this.nextDirection = 2;
						} else if (Input.isDoubleTapped(2)) {
							this.nextAction = 2;
							this.nextDirection = 3;
						} else if (Input.isDoubleTapped(4)) {
							this.nextAction = 2;
							this.nextDirection = 0;
						} else if (Input.isDoubleTapped(8)) {
							this.nextAction = 2;
							this.nextDirection = 1;
						} else if (Input.held(1)) {
							if (this.props[3] == 12) {
								this.nextAction = 2;
								this.nextDirection = 2;
							} else {
								this.nextAction = 1;
								this.nextDirection = 2;
							}
						} else if (Input.held(2)) {
							if (this.props[3] == 12) {
								this.nextAction = 2;
								this.nextDirection = 3;
							} else {
								this.nextAction = 1;
								this.nextDirection = 3;
							}
						} else if (Input.held(4)) {
							if (this.props[3] == 12) {
								this.nextAction = 2;
								this.nextDirection = 0;
							} else {
								this.nextAction = 1;
								this.nextDirection = 0;
							}
						} else if (Input.held(8)) {
							if (this.props[3] == 12) {
								this.nextAction = 2;
								this.nextDirection = 1;
							} else {
								this.nextAction = 1;
								this.nextDirection = 1;
							}
						} else if (Input.pressed(1)) {
							this.nextDirection = 2;
						} else if (Input.pressed(2)) {
							this.nextDirection = 3;
						} else if (Input.pressed(4)) {
							this.nextDirection = 0;
						} else if (Input.pressed(8)) {
							this.nextDirection = 1;
						} else if (activeSkill >= 0) {
							castSkill(activeSkill);
						}
						break;
					// While walking, mask 128 or 16384 starts an attack and a held direction keeps
					// walking; there is no dash or turn-only branch here.
					case 1:
					case 13:
						if (Input.pressed(128) || Input.pressed(16384)) {
							this.nextAction = 3;
							this.nextDirection = this.props[15];
						} else if (Input.held(1)) {
							this.nextAction = 1;
							this.nextDirection = 2;
						} else if (Input.held(2)) {
							this.nextAction = 1;
							this.nextDirection = 3;
						} else if (Input.held(4)) {
							this.nextAction = 1;
							this.nextDirection = 0;
						} else if (Input.held(8)) {
							this.nextAction = 1;
							this.nextDirection = 1;
						} else if (activeSkill >= 0) {
							castSkill(activeSkill);
						}
						break;
					case 5:
						if ((Input.held(16384)) || (Input.pressed(16384))) {
							// An attack is queued as action 4 only during phases 0 to 3, so
							// updateMotion can chain the combo up to phase 4 and no further.
							if ((this.phase == 0) || (this.phase == 1) || (this.phase == 2) || (this.phase == 3)) {
								this.nextAction = 4;
								this.nextDirection = this.props[15];
							}
						}
						if ((this.phase == 0) || (this.phase == 1) || (this.phase == 2) || (this.phase == 3) || (this.phase == 4)) {
							if (Input.pressed(1)) {
								this.nextDirection = 2;
							} else if (Input.pressed(2)) {
								this.nextDirection = 3;
							} else if (Input.pressed(8)) {
								this.nextDirection = 1;
							} else if (Input.pressed(4)) {
								this.nextDirection = 0;
							} else if (activeSkill >= 0) {
								castSkill(activeSkill);
							}
							// turning during a combo keeps the current offset
							if ((this.props[15] != this.nextDirection) && (this.nextDirection != -1)) {
								short ticks = this.offset[1];
								short frame = this.offset[0];
								setDirection(this.nextDirection);
								this.offset[1] = ticks;
								this.offset[0] = frame;
							}
						}
						break;
				}
				// Key 16 flips Game.toggleIndex between 0 and 1 and mirrors the result into
				// Game.toggleFlag, in any state where input is read.
				if (Input.pressed(16)) {
					Game.toggleIndex++;
					if (Game.toggleIndex > 1) {
						Game.toggleIndex = 0;
					}
					switch (Game.toggleIndex) {
						case 0:
							Game.toggleFlag = false;
							break;
						case 1:
							Game.toggleFlag = true;
							break;
					}
				}
			}
		}
		// When the base update reports true the tick ends here, before any state handler runs.
		if (super.update()) {
			return true;
		}
		switch (this.props[3]) {
			case 9:
				processMove();
				return true;
			case 14:
				processMove();
				break;
			case 13:
				processWalk();
				break;
			case 12:
				processAction();
				return true;
			// rageMode is changed before setState(0), so leaving state 10 lands in the rage idle
			// state 12 and leaving state 11 lands in plain state 0.
			case 10:
				if (isAnimationDone()) {
					this.rageMode = true;
					setState((short) 0);
				}
				return true;
			case 11:
				if (isAnimationDone()) {
					this.rageMode = false;
					setState((short) 0);
				}
				return true;
			case 16:
				if (isAnimationDone()) {
					setState((short) 0);
				}
				break;
			case 17:
				if (isAnimationDone()) {
					// The end of the transform animation applies the same mode-2 bonuses as
					// changeMode; setActive removes them again.
					this.props[6] = 2;
					bonusStep = Magic.getParam(9, 0);
					bonusAttack = Magic.getParam(9, 5);
					bonusDefense = Magic.getParam(9, 6);
					bonusSpeed = Magic.getParam(9, 6);
					attrs[2] += bonusStep;
					attrs[8] += bonusAttack;
					attrs[9] += bonusDefense;
					attrs[36] += bonusSpeed;
					setState((short) 0);
				}
				break;
		}
		return false;
	}

	/**
	 * Turns the queued action into a state. 1 walks, 2 dashes, 3 starts combo phase 0, and skill
	 * actions 5, 6, 7 and 10 start state 5 at phases 5, 6, 7 and 8. Flag 16384 blocks the attack
	 * and skill cases. While locked, only walking can change state, because case 3 also tests
	 * locked.
	 */
	public final void processAction() {
		if ((this.nextDirection != -1) && (this.props[15] != this.nextDirection)) {
			setDirection(this.nextDirection);
		}
		if ((locked) && (this.nextAction != 1) && (this.nextAction != 3)) {
			this.nextAction = -1;
		}
		switch (this.nextAction) {
			case 1:
				setState((short) 1);
				break;
			case 2:
				setState((short) 9);
				break;
			case 3:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 0;
					setState((short) 5);
					return;
				}
				break;
			case 5:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 5;
					setState((short) 5);
					return;
				}
				break;
			case 6:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 6;
					setState((short) 5);
					return;
				}
				break;
			case 7:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 7;
					setState((short) 5);
					return;
				}
				break;
			case 10:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 8;
					setState((short) 5);
					return;
				}
				break;
			case 11:
				if (Game.rageEnabled != 0) {
					// The low-gauge message is only a notice; the code below still runs and ends
					// in the idle state.
					if (attrs[44] <= 0) {
						showMessage(-1, "怒气值不足");
					}
					// a gauge of 40 up to below full sets off a rage attack whose level follows the gauge
					if ((attrs[44] < attrs[45]) && (attrs[44] >= 40)) {
						// The rage level is one per 10 gauge points above 40: 40 to 49 gives 1, 90
						// to 99 gives 6; a level of 7 is held at 6.
						Game.rageLevel = (attrs[44] - 40) / 10 + 1;
						if (Game.rageLevel == 7) {
							Game.rageLevel = 6;
						}
						Game.triggerEvent((byte) 126);
						// The gauge is emptied once the rage attack has been set off.
						attrs[44] = 0;
						Game.timers[77] = 5;
					} else {
						// Below 40 or full: the transform to state 17 needs a full gauge; otherwise
						// the action ends here without returning to state 0.
						if ((hasFlag(32768)) || (attrs[44] != attrs[45])) {
							break;
						}
						// Only a hero in mode 1 transforms. Example: gauge 100 of 100 in mode 1
						// empties the gauge and enters state 17; a full gauge in any other mode
						// goes straight back to idle.
						if (this.props[6] == 1) {
							attrs[44] = 0;
							setState((short) 17);
							return;
						}
					}
					setState((short) 0);
				}
				break;
		}
	}

	/**
	 * Returns at once when props[6] already equals targetMode. From mode 1 it adds the mode-2
	 * bonuses without the transform animation; from any other mode it calls setActive(true), which
	 * returns to mode 1.
	 */
	public final void changeMode(short targetMode) {
		if (this.props[6] == targetMode) {
			return;
		}
		if (this.props[6] == 1) {
			this.props[6] = 2;
			bonusStep = Magic.getParam(9, 0);
			bonusAttack = Magic.getParam(9, 5);
			bonusDefense = Magic.getParam(9, 6);
			bonusSpeed = Magic.getParam(9, 6);
			attrs[2] += bonusStep;
			attrs[8] += bonusAttack;
			attrs[9] += bonusDefense;
			attrs[36] += bonusSpeed;
			setState((short) 0);
		} else {
			setActive(true);
		}
	}

	/**
	 * Returns to mode 1 by subtracting the four bonuses. It does nothing in states 3 or 4 or when
	 * passed false, so bonuses are only removed when the hero can act.
	 */
	public final void setActive(boolean enable) {
		if (this.props[3] == 4) {
			return;
		}
		if (this.props[3] == 3) {
			return;
		}
		if (!enable) {
			return;
		}
		this.props[6] = 1;
		attrs[8] -= bonusAttack;
		attrs[9] -= bonusDefense;
		attrs[2] -= bonusStep;
		attrs[36] -= bonusSpeed;
		if ((attrs[33] != -1) && (enable)) {
			// Also removes the stats of the item in slot attrs[33]; the lookup expects that item
			// to be in the inventory.
			Item item = (Item) inventory.get(String.valueOf(attrs[33]));
			short[] stats = item.getStats();
			for (int idx = 0; idx < stats.length; idx++) {
				if ((stats[idx] != 0) && (Item.statIndex[idx] != -1)) {
					attrs[Item.statIndex[idx]] -= stats[idx];
				}
			}
		}
		setState((short) 0);
	}

	/**
	 * With no action the hero goes idle, and an attack starts combo phase 0. The turn and one-step
	 * move below run only if the state is still a walk state after that switch.
	 */
	public final void processWalk() {
		switch (this.nextAction) {
			case -1:
				setState((short) 0);
				break;
			case 3:
				if (!hasFlag(16384)) {
					this.phase = 0;
					setState((short) 5);
				}
				break;
		}
		if ((this.props[3] == 1) || (this.props[3] == 13)) {
			if ((this.nextDirection != -1) && (this.props[15] != this.nextDirection)) {
				setDirection(this.nextDirection);
			}
			move(this.props[15]);
		}
	}

	/**
	 * Runs one dash tick. An attack can cut the dash short, and with no queued action the dash
	 * ends once its animation is done.
	 */
	private void processMove() {
		this.stateTicks += 1;
		switch (this.nextAction) {
			case 3:
				if (!hasFlag(16384)) {
					this.phase = 0;
					setState((short) 5);
				}
				break;
		}
		if ((this.nextDirection != -1) && (this.props[15] != this.nextDirection)) {
			setDirection(this.nextDirection);
		}
		if ((this.nextAction == -1) && (isAnimationDone())) {
			setState((short) 0);
		}
		if (isActionFrame()) {
			// move once with the dash speed, then restore the normal one
			// move() reads speed from attrs[2], so the dash speed is swapped in for one step and
			// attrs[2] is put back right after.
			int savedStep = attrs[2];
			attrs[2] = getDashSpeed();
			move(this.props[15]);
			attrs[2] = savedStep;
			// Only hit frames test targets; the result is stored in hitResolved.
			if (isHitFrame()) {
				this.hitResolved = tryHitTargets();
			}
		}
	}

	public final void onFinish() {
		finish();
	}

	/**
	 * Runs the combo state. A queued action 4 chains to the next phase, and skill actions
	 * interrupt and restart state 5 at their own phase. While the hit is unresolved, frame shift
	 * advances offset[1]. When a phase animation ends, a chained combo moves to phase + 1 and an
	 * unchained one returns to idle. super.updateMotion runs only if the state was 5 at the check
	 * below.
	 */
	public final void updateMotion() {
		this.stateTicks += 1;
		if (locked) {
			this.nextAction = -1;
		}
		if ((this.nextAction == 4) && (!hasFlag(16384))) {
			this.comboChained = true;
		}
		switch (this.nextAction) {
			case 5:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 5;
					setState((short) 5);
					return;
				}
				break;
			case 6:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 6;
					setState((short) 5);
					return;
				}
				break;
			case 7:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 7;
					setState((short) 5);
					return;
				}
				break;
			case 10:
				if ((!hasFlag(16384)) && (!locked)) {
					this.phase = 8;
					setState((short) 5);
					return;
				}
				break;
		}
		// Hits that have not landed yet push offset[1] forward by the frame shift, moving the
		// animation along.
		if ((!this.hitResolved) && (getFrameShift() > 0)) {
			offset[1] += getFrameShift();
		}
		if (isActionFrame()) {
			applyMotion();
			if (isHitFrame()) {
				this.hitResolved = tryHitTargets();
			}
		}
		if (this.props[3] != 5) {
			return;
		}
		if (this.comboChained) {
			if (isAnimationDone()) {
				this.phase += 1;
				setState((short) 5);
			}
		} else {
			if (isAnimationDone()) {
				this.hitResolved = true;
				setState((short) 0);
			}
		}
		super.updateMotion();
	}

	/**
	 * Plays the hurt reaction chosen in attack: hit type 2 knocks back and any other type
	 * flinches. When the animation ends, hurtPhase 0 returns to idle and any other value goes to
	 * state 16, which update sends to idle once its own animation ends.
	 */
	public final void refreshState() {
		switch (hitTypeTaken) {
			case 2:
				knockBack();
				break;
			default:
				flinch();
				break;
		}
		if (isAnimationDone()) {
			if (hurtPhase == 0) {
				setState((short) 0);
			} else {
				setState((short) 16);
			}
			hurtPhase = 0;
			phase = 0;
		}
	}

	/**
	 * Spends experience in attrs[10] against the threshold attrs[26] as long as it lasts, adding
	 * 100 skill points per pass. setLevel refreshes attrs[26] each pass, so every threshold comes
	 * from the new level. The attrs[26] > 0 test stops a zero threshold from looping forever.
	 * Returns -1 when no level was gained.
	 */
	public final int checkLevelUp() {
		short newLevel = -1;
		while ((attrs[10] >= attrs[26]) && (attrs[26] > 0)) {
			attrs[10] -= attrs[26];
			// At level 45 the level is not raised, but the experience is still spent and setLevel
			// runs with the same level.
			if ((newLevel = (short) attrs[0]) < 45) {
				newLevel++;
				showMessage(0, "升至" + newLevel + "级");
				showLevelUp = true;
			} else {
				showMessage(0, "已升至最高45等级");
			}
			setLevel(newLevel, false);
			showLevelUp = true;
			attrs[27] += 100;
		}
		return newLevel;
	}

	/**
	 * Shifts every level-driven stat by the difference between two curve values. Unless fullReset
	 * is set, it subtracts the value at the current attrs[0] - 1, then adds the value at
	 * targetLevel - 1. Health and mana are then refilled to their maximums. Only row 0 of
	 * Tables.growthCurves is read.
	 */
	public final void setLevel(short targetLevel, boolean fullReset) {
		short prevLevel = (short) (targetLevel - 1);
		// stats follow a cubic curve of the level; remove the old level's share first
		if (!fullReset) {
			for (int statIdx = 0; statIdx < levelStatIndex.length; statIdx++) {
				if (levelStatIndex[statIdx] != -1) {
					int curLevel = attrs[0] - 1;
					short coeffA = Tables.growthCurves[0][statIdx][0];
					short coeffB = Tables.growthCurves[0][statIdx][1];
					short coeffC = Tables.growthCurves[0][statIdx][2];
					short coeffD = Tables.growthCurves[0][statIdx][3];
					// Each term is divided by 100 separately, so rounding happens per term and not
					// on the sum.
					int calcStat = coeffA * curLevel * curLevel * curLevel / 100
							+ coeffB * curLevel * curLevel / 100
							+ coeffC * curLevel / 100
							+ coeffD / 100;
					if (calcStat > Short.MAX_VALUE) {
						calcStat = Short.MAX_VALUE;
					}
					attrs[levelStatIndex[statIdx]] -= calcStat;
				}
			}
		}
		for (int statIdx = 0; statIdx < levelStatIndex.length; statIdx++) {
			if (levelStatIndex[statIdx] != -1) {
				short coeffA = Tables.growthCurves[0][statIdx][0];
				short coeffB = Tables.growthCurves[0][statIdx][1];
				short coeffC = Tables.growthCurves[0][statIdx][2];
				short coeffD = Tables.growthCurves[0][statIdx][3];
				// Example with coefficients (0, 0, 500, 1000): target level 3 gives prevLevel 2,
				// so 0 + 0 + 500*2/100 + 1000/100 = 10 + 10 = 20 is added.
				int calcStat = coeffA * prevLevel * prevLevel * prevLevel / 100
						+ coeffB * prevLevel * prevLevel / 100
						+ coeffC * prevLevel / 100
						+ coeffD / 100;
				if (calcStat > Short.MAX_VALUE) {
					calcStat = Short.MAX_VALUE;
				}
				attrs[levelStatIndex[statIdx]] += calcStat;
			}
		}
		attrs[4] = attrs[5];
		attrs[6] = attrs[7];
		attrs[0] = prevLevel + 1;
	}

	/**
	 * Tests the hero's attack box against each active actor. A target must have flag 8 and bit 1
	 * set in its type flags, lack flags 128 and 256, have a body box of non-zero width and height,
	 * overlap the attack box, and stand inside Config.viewArea. Returns whether any target
	 * accepted the hit.
	 */
	private boolean tryHitTargets() {
		boolean hasHit = false;
		short[] bounds = getAttackBox();
		for (int idx = 0; idx < Game.activeCount; idx++) {
			Actor target = Game.actors[Game.activeIndices[idx]];
			if (target != null) {
				if (target.hasFlag(8)) {
					if ((Game.typeFlags[target.props[0]] & 1) == 1) {
						if (!target.hasFlag(128)) {
							if (!target.hasFlag(256)) {
								short[] targetBounds = target.getBodyBox();
								boolean boxValid = (targetBounds[0] != targetBounds[2]) && (targetBounds[1] != targetBounds[3]);
								if (boxValid) {
									if (StreamUtil.intersects(bounds, targetBounds)) {
										if (StreamUtil.contains(target.getX(), target.getY(), Config.viewArea)) {
											// The combo rises before the target's attack call, so
											// even a rejected hit counts. Example: comboCount 47
											// becomes 67, then 60.
											comboCount += 20;
											comboCount = comboCount / 20 * 20;
											if (target.attack(this)) {
												hasHit = true;
												if ((target instanceof Monster)) {
													// Only Monster targets get the overlap rectangle of
													// the two boxes passed to markHit.
													target.markHit(StreamUtil.intersection(bounds, targetBounds));
												}
												if (Game.rageEnabled != 0) {
													// Each landed hit adds 20 to the rage gauge, capped
													// at attrs[45].
													attrs[44] += 20;
													attrs[44] = Math.min(attrs[44], attrs[45]);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return hasHit;
	}

	/**
	 * Queues a learned skill as a combo-state action. Flag 16384 shows a notice and nothing else
	 * happens. A skill is refused if it is still cooling down, has an id outside the first five,
	 * or costs more mana than attrs[6]. Mana is paid when the skill is queued, not when it hits.
	 */
	private void castSkill(int skillId) {
		if (!Magic.isLearned(skillId)) {
			return;
		}
		if (hasFlag(16384)) {
			showMessage(-1, "当前地图不能攻击");
		}
		if (!hasFlag(16384)) {
			if (magicCooldown[skillId] > 0) {
				showMessage(-1, "技能未就绪");
				return;
			}
			if (skillId / 5 != 0) {
				showMessage(-1, "当前不能使用这个技能");
				return;
			}
			if (attrs[6] < Magic.getManaCost((byte) skillId)) {
				showMessage(0, "魔法不足");
				return;
			}
			// The cooldown is Magic param 12 in seconds converted to ticks. Example: 3 seconds at
			// a frameDelay of 50 ms is 3 * 20 = 60 ticks.
			skillCooldown = (short) (Magic.getParam(skillId, 12) * (1000L / Game.frameDelay));
			nextDirection = this.props[15];
			switch (skillId) {
				case 0:
					this.nextAction = 5;
					attrs[6] -= Magic.getManaCost((byte) skillId);
					break;
				case 1:
					this.nextAction = 6;
					attrs[6] -= Magic.getManaCost((byte) skillId);
					break;
				case 2:
					this.nextAction = 7;
					attrs[6] -= Magic.getManaCost((byte) skillId);
					break;
				case 3:
					// Skill 3 cast while facing direction 1 is turned to face direction 3 first.
					if (this.props[15] == 1) {
						this.nextDirection = 3;
					}
					this.nextAction = 10;
					attrs[6] -= Magic.getManaCost((byte) skillId);
					break;
			}
			magicCooldown[skillId] = skillCooldown;
		}
	}

	/**
	 * Adds the defeated actor's attrs[10] to the hero's experience, doubled in doubleExpMode, then
	 * applies any level-ups at once.
	 */
	public final void onKill(Actor target) {
		int expGain = target.attrs[10];
		if (doubleExpMode) {
			expGain <<= 1;
		}
		attrs[10] += expGain;
		checkLevelUp();
	}

	/**
	 * Writes the type id, props, attrs and tick counter. Then come inventory items with info and
	 * extras, reserve items with info only, a 1 or -1 marker before savedData, learned skills, and
	 * the locked flag. load starts reading at props, so the leading type id must be consumed
	 * before load is called.
	 */
	public final void save(DataOutputStream output)
			throws IOException {
		output.writeShort(Game.hero.typeId);
		StreamUtil.writeShorts(props, output);
		StreamUtil.writeInts(attrs, output);
		output.writeInt(tickCounter);
		Enumeration keys = Game.hero.inventory.keys();
		output.writeInt(Game.hero.inventory.size());
		while (keys.hasMoreElements()) {
			Item item = (Item) Game.hero.inventory.get(keys.nextElement());
			StreamUtil.writeShorts(item.info, output);
			StreamUtil.writeShorts(item.extras, output);
		}
		keys = Game.hero.reserve.keys();
		output.writeInt(Game.hero.reserve.size());
		while (keys.hasMoreElements()) {
			Item item = (Item) Game.hero.reserve.get(keys.nextElement());
			StreamUtil.writeShorts(item.info, output);
		}
		if (savedData != null) {
			output.writeByte(1);
			StreamUtil.writeShorts(savedData, output);
		} else {
			output.writeByte(-1);
		}
		StreamUtil.writeFlags(Magic.learned, output);
		output.writeBoolean(locked);
	}

	/**
	 * Reads fields in the order save writes them and rebuilds both Hashtables under their item-key
	 * strings. A negative savedData marker leaves savedData as it was.
	 */
	public final void load(DataInputStream input)
			throws IOException {
		props = StreamUtil.readShorts(input);
		attrs = StreamUtil.readInts(input);
		tickCounter = input.readInt();
		int size = input.readInt();
		inventory = new Hashtable();
		for (int idx = 0; idx < size; idx++) {
			Item item = new Item();
			item.info = StreamUtil.readShorts(input);
			item.extras = StreamUtil.readShorts(input);
			inventory.put(item.getKey() + "", item);
		}
		int resSize = input.readInt();
		reserve = new Hashtable();
		for (int idx = 0; idx < resSize; idx++) {
			Item item = new Item();
			item.info = StreamUtil.readShorts(input);
			reserve.put(item.getKey() + "", item);
		}
		if (input.readByte() >= 0) {
			savedData = StreamUtil.readShorts(input);
		}
		Magic.learned = StreamUtil.readFlags(input);
		locked = input.readBoolean();
	}

	/**
	 * True in idle, walk, dash and their rage variants, and in states 3 and 4; false otherwise,
	 * including the combo state 5.
	 */
	public final boolean canInteract() {
		switch (this.props[3]) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 9:
			case 12:
			case 13:
			case 14:
				return true;
			default:
				return false;
		}
	}

	/**
	 * In skill phases 5 to 8 the attack adds Magic param 5 of skill phase - 5. Example: phase 7
	 * adds skill 2's value to attrs[8].
	 */
	public final int getAttackPower() {
		if (phase >= 5) {
			return attrs[8] + Magic.getParam(phase - 5, 5);
		}
		return attrs[8];
	}

	/**
	 * Loads the four skill-button rectangles from rect set 10, entries 4 to 7; drawMagic indexes
	 * them by slot.
	 */
	public static void loadMagicSprites() {
		magicRects = new short[4][4];
		for (int idx = 0; idx < magicRects.length; idx++) {
			magicRects[idx] = SpriteUtil.getRect(10, idx + 4);
		}
	}

	/**
	 * Writes the slot table as ints, then one short per savedMagic entry, which loadMagic reads
	 * back in the same order.
	 */
	public static void saveMagic(DataOutputStream output)
			throws IOException {
		StreamUtil.writeInts(magicSlots, output);
		for (int idx = 0; idx < savedMagic.length; idx++) {
			if (savedMagic[idx] != -1) {
				output.writeShort(savedMagic[idx]);
			} else {
				output.writeShort(-1);
			}
		}
	}

	public final void loadMagic(DataInputStream input)
			throws IOException {
		magicSlots = StreamUtil.readInts(input);
		for (int idx = 0; idx < savedMagic.length; idx++) {
			short skillId = input.readShort();
			if (skillId >= 0) {
				savedMagic[idx] = skillId;
			}
		}
	}

	/**
	 * Draws each slot's icon and, while its skill cools down, shades it in proportion to the time
	 * left. Example: icon height 40, total 60 ticks, 15 left gives a 10-pixel band from y + 30 to
	 * the bottom.
	 */
	public final void drawMagic(Graphics g) {
		for (int idx = 0; idx < magicSlots.length; idx++) {
			if ((magicSlots[idx] != -1) && (Magic.isLearned(idx))) {
				SpriteUtil.drawIcon(g, 1500 + magicSlots[idx], magicRects[idx]);
				if (magicCooldown[magicSlots[idx]] > 0) {
					int totalCd = (int) (Magic.getParam(magicSlots[idx], 12) * (1000L / Game.frameDelay));
					if (totalCd <= 0) {
						continue;
					}
					// shade the icon in proportion to the remaining cooldown
					int remaining = magicCooldown[magicSlots[idx]];
					short coolX = magicRects[idx][0];
					short coolY = (short) (magicRects[idx][1] + magicRects[idx][3] - magicRects[idx][3] * remaining / totalCd);
					short coolW = magicRects[idx][2];
					short coolH = (short) (magicRects[idx][3] * remaining / totalCd);
					short[] coolRect = {coolX, coolY, coolW, coolH};
					StreamUtil.fillRect(g, coolRect, -1879048192);
				}
				// The clip is reset to the full 240x320 area before the next icon is drawn.
				g.setClip(0, 0, 240, 320);
				if (magicSlots[idx] / 5 != 0) {
					StreamUtil.fillRect(g, magicRects[idx], -2130706433);
				}
			} else {
				SpriteUtil.drawIcon(g, 1504 + magicSlots[idx], magicRects[idx]);
			}
		}
	}

	/**
	 * Adds one to the count info[2] of the first stored item that Item.isSame matches. Otherwise
	 * the new item's count is raised by one and the item is stored under its own key. There is no
	 * upper cap here, unlike addBuff.
	 */
	public final boolean addItem(Item newItem) {
		Item item;
		Enumeration itemKeys = this.inventory.keys();
		while (itemKeys.hasMoreElements()) {
			String key = (String) itemKeys.nextElement();
			item = (Item) this.inventory.get(key);
			if (Item.isSame(item, newItem)) {
				item.info[2] += 1;
				return true;
			}
		}
		newItem.info[2] += 1;
		this.inventory.put(newItem.getKey() + "", newItem);
		return true;
	}

	/**
	 * Lowers the stored item's count by removeCount and removes the entry once the count reaches
	 * zero or below. Example: count 3, remove 5 drops the entry. A negative key or an item not in
	 * the inventory returns false.
	 */
	public final boolean removeItem(Item targetItem, int removeCount) {
		if (targetItem == null) {
			return false;
		}
		short itemId = targetItem.getKey();
		if (itemId >= 0) {
			Item existing = (Item) inventory.get(itemId + "");
			if (existing == null) {
				return false;
			}
			int remaining = existing.info[2] - removeCount;
			if (remaining > 0) {
				existing.info[2] = (short) remaining;
			} else {
				inventory.remove(itemId + "");
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the per-stat difference between the new item and the one in its slot. Example: a new
	 * stat of 10 against an equipped 7 gives 3. Types without a slot, or an empty slot, return the
	 * new item's stats unchanged.
	 */
	public final short[] getEquipDelta(Item newItem) {
		int slotIndex = -1;
		switch (newItem.getType()) {
			case 0:
				slotIndex = 29;
				break;
			case 2:
				slotIndex = 33;
				break;
			case 3:
				slotIndex = 28;
				break;
			case 4:
				slotIndex = 32;
				break;
		}
		short[] newStats = newItem.getStats();
		short[] delta = new short[newStats.length];
		if (slotIndex != -1) {
			Item existing = (Item) inventory.get(String.valueOf(attrs[slotIndex]));
			if (existing == null) {
				return newStats;
			}
			short[] oldStats = existing.getStats();
			short[] result = new short[newStats.length];
			for (int idx = 0; idx < oldStats.length; idx++) {
				result[idx] = (short) (newStats[idx] - oldStats[idx]);
			}
			return result;
		}
		System.arraycopy(newStats, 0, delta, 0, newStats.length);
		return delta;
	}

	/**
	 * Returns a fresh array holding the same values as the item's stats.
	 */
	public static short[] copyStats(Item source) {
		short[] srcStats = source.getStats();
		short[] copy = new short[srcStats.length];
		System.arraycopy(srcStats, 0, copy, 0, srcStats.length);
		return copy;
	}

	/**
	 * Requires the hero's level attrs[0] to reach the item's getValue(2). The item's type picks
	 * its slot, and an item already in that slot is unequipped first so its stats come off before
	 * the new ones are added. The item must be in the inventory.
	 */
	public final boolean equipItem(Item targetItem) {
		if (targetItem == null) {
			return false;
		}
		short itemId = targetItem.getKey();
		Item item = (Item) this.inventory.get(String.valueOf(itemId));
		if (this.attrs[0] < item.getValue(2)) {
			return false;
		}
		int slotIndex = -1;
		switch (item.getType()) {
			case 0:
				slotIndex = 29;
				break;
			case 2:
				slotIndex = 33;
				break;
			case 3:
				slotIndex = 28;
				break;
			case 4:
				slotIndex = 32;
				break;
		}
		if (slotIndex == -1) return false;
		if (this.attrs[slotIndex] != -1) {
			unequipSlot(this.attrs[slotIndex]);
		}
		this.attrs[slotIndex] = itemId;
		short[] stats = item.getStats();
		for (int idx = 0; idx < stats.length; idx++) {
			if ((stats[idx] != 0) && (Item.statIndex[idx] != -1)) {
				this.attrs[Item.statIndex[idx]] += stats[idx];
			}
		}
		recalcStats();
		return true;
	}

	/**
	 * True when the item's key is in any of the four equipment slots 28, 29, 32 or 33.
	 */
	public final boolean isEquipped(Item targetItem) {
		if ((targetItem.getKey() != attrs[29]) && (targetItem.getKey() != attrs[32])) {
			if ((targetItem.getKey() != attrs[28]) && (targetItem.getKey() != attrs[33])) {
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Clears the slot for the item's type and subtracts every stat that equipItem added, then
	 * recalculates; returns false if the key is not in the inventory.
	 */
	private boolean unequipSlot(int itemId) {
		Item item = (Item) this.inventory.get(String.valueOf(itemId));
		if (item == null) {
			return false;
		}
		int slotIndex = -1;
		switch (item.getType()) {
			case 0:
				slotIndex = 29;
				break;
			case 2:
				slotIndex = 33;
				break;
			case 3:
				slotIndex = 28;
				break;
			case 4:
				slotIndex = 32;
				break;
		}
		this.attrs[slotIndex] = -1;
		short[] stats = item.getStats();
		for (int idx = 0; idx < stats.length; idx++) {
			if ((stats[idx] != 0) && (Item.statIndex[idx] != -1)) {
				this.attrs[Item.statIndex[idx]] -= stats[idx];
			}
		}
		recalcStats();
		return true;
	}

	public final boolean unequipItem(Item targetItem) {
		if (targetItem == null) {
			return false;
		}
		return unequipSlot(targetItem.getKey());
	}

	/**
	 * Same stacking as addItem but on the reserve table, with a matched stack capped at 999.
	 */
	public final boolean addBuff(Item newBuff) {
		Item item;
		Enumeration buffKeys = this.reserve.keys();
		while (buffKeys.hasMoreElements()) {
			String key = (String) buffKeys.nextElement();
			item = (Item) this.reserve.get(key);
			if (Item.isSame(item, newBuff)) {
				item.info[2] += 1;
				if (item.info[2] > 999) {
					item.info[2] = 999;
				}
				return true;
			}
		}
		newBuff.info[2] += 1;
		this.reserve.put(String.valueOf(newBuff.getKey()), newBuff);
		return true;
	}

	/**
	 * Uses one of the reserve stack with the same key and adds its stats to attrs, dropping the
	 * entry at zero. Returns false when no stack is held, which lets update's loop try the next
	 * id.
	 */
	public final boolean consumeBuff(Item targetBuff) {
		short buffId = targetBuff.getKey();
		Item existing = (Item) reserve.get(String.valueOf(buffId));
		if ((existing != null) && (existing.info[2] > 0)) {
			existing.info[2] -= 1;
			short[] stats = existing.getStats();
			for (int idx = 0; idx < stats.length; idx++) {
				if ((stats[idx] != 0) && (Item.statIndex[idx] != -1)) {
					attrs[Item.statIndex[idx]] += stats[idx];
				}
			}
			recalcStats();
			if (existing.info[2] <= 0) {
				reserve.remove(String.valueOf(buffId));
			}
			return true;
		}
		return false;
	}

	/**
	 * Lowers a reserve stack by consumeCount without applying any stats, removing it at zero or
	 * below; returns false only when the key is absent.
	 */
	public final boolean consumeItem(int itemId, int consumeCount) {
		Item existing = (Item) reserve.get(itemId + "");
		if (existing == null) {
			return false;
		}
		int remaining = existing.info[2] - consumeCount;
		if (remaining > 0) {
			existing.info[2] = (short) remaining;
		} else {
			existing.info[2] = (short) remaining;
			reserve.remove(itemId + "");
		}
		return true;
	}

	public final boolean removeBuffStack(Item targetBuff, int removeCount) {
		return consumeItem(targetBuff.getKey(), removeCount);
	}

	/**
	 * Reconfigures the existing effect in the slot with the given sprite and frame, restarts it at
	 * zero offset, unflipped, in mode 1; slot -1 or an empty slot is ignored.
	 */
	private void spawnEffect(int slot, short effectId, short frame, int offsetX, int offsetY, boolean repeat, byte renderLayer) {
		if ((slot != -1) && (effects[slot] != null)) {
			Effect effect = effects[slot];
			effect.spriteId = effectId;
			effect.frame = frame;
			effect.restart();
			effect.offsetX = 0;
			effect.offsetY = 0;
			effect.flipped = false;
			effect.mode = 1;
		}
	}

	/**
	 * Places a new effect in the first empty slot and returns its index, or -1 once all four slots
	 * are filled.
	 */
	public final int allocEffect(short effectId, short frame, int x, int y, int offsetX, int offsetY, boolean flipX, byte renderLayer, int duration) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new Effect(effectId, (short) 0, 210, 35, 0, 0, false, 0, 100);
				return i;
			}
		}
		return -1;
	}
}
