/** The game's data tables, plain arrays. */
public final class Tables {
	/**
	 * Hero.setLevel's curves: per stat (the order of Hero.levelStatIndex) {a, b, c, d}, adding
	 * (a*L^3 + b*L^2 + c*L + d) / 100 at level L + 1. Level 1: 120 max HP, 40 max MP, 12 attack,
	 * 4 defense, 50 exp to the next level.
	 */
	public static final short[][][] growthCurves = {{
			{0, 0, 0, 0}, {0, 0, 0, 0},
			{0, 50, 2000, 12000},
			{0, 0, 0, 0},
			{0, 20, 500, 4000},
			{0, 5, 250, 1200},
			{0, 3, 120, 400},
			{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
			{5, 300, 2500, 5000}
	}};

	/**
	 * Items: kind, id, type, price, level needed, then pairs of stat index (Item.getStats) and
	 * value. Kind 0 equipment, 1 potions (ids 3 and 4 HP, 5 and 6 MP), 2 cards (stat 0 is the
	 * fusion value), 3 special items. itemTexts holds the name and description of each row.
	 */
	public static final short[][] items = {
			{0, 1, 0, 100, 1, 5, 5},
			{0, 2, 0, 400, 3, 5, 12},
			{0, 3, 2, 80, 1, 6, 3},
			{0, 4, 3, 60, 1, 2, 30},
			{0, 5, 4, 120, 1, 4, 20},
			{1, 3, 5, 20, 1, 0, 50},
			{1, 4, 5, 60, 1, 0, 150},
			{1, 5, 5, 25, 1, 1, 30},
			{1, 6, 5, 70, 1, 1, 90},
			{2, 1, 1, 50, 1, 0, 1},
			{2, 2, 1, 50, 1, 0, 1},
			{2, 3, 1, 50, 1, 0, 1},
			{2, 4, 1, 100, 1, 0, 2},
			{2, 5, 1, 100, 1, 0, 2},
			{2, 6, 1, 100, 1, 0, 2},
			{2, 7, 1, 200, 1, 0, 3},
			{2, 8, 1, 200, 1, 0, 3},
			{2, 9, 1, 200, 1, 0, 3},
			{3, 1, 6, 0, 1}
	};

	public static final String[][] itemTexts = {
			{"木剑", "普通的木剑，攻击+5"},
			{"精钢剑", "精钢打造的长剑，攻击+12，3级可装备"},
			{"布衣", "粗布缝制的衣服，防御+3"},
			{"皮帽", "结实的皮帽，生命上限+30"},
			{"护身符", "寺里求来的护身符，魔法上限+20"},
			{"小还丹", "恢复50点生命"},
			{"大还丹", "恢复150点生命"},
			{"小灵丹", "恢复30点魔法"},
			{"大灵丹", "恢复90点魔法"},
			{"风之卡", "合成值1的卡牌"},
			{"水之卡", "合成值1的卡牌"},
			{"土之卡", "合成值1的卡牌"},
			{"火之卡", "合成值2的卡牌"},
			{"雷之卡", "合成值2的卡牌"},
			{"冰之卡", "合成值2的卡牌"},
			{"光之卡", "合成值3的卡牌"},
			{"暗之卡", "合成值3的卡牌"},
			{"龙之卡", "合成值3的卡牌"},
			{"失落的信物", "村长丢失的信物，交给村长"}
	};

	/**
	 * Skills by id, one row per level 1 to 3: bonus 0 (the transform adds it to the move step,
	 * attrs[2]), attack bonus, defense bonus, points
	 * to reach the next level (counted from the first, the last row's is the total), seconds
	 * (cooldown, the regen interval for 7, the transform's length for 9), mana cost. Ids without
	 * a skill are null.
	 */
	public static final short[][][] skills = {
			{{0, 10, 0, 100, 3, 8}, {0, 18, 0, 300, 3, 10}, {0, 28, 0, 300, 2, 12}},
			{{0, 14, 0, 150, 4, 12}, {0, 24, 0, 400, 4, 15}, {0, 36, 0, 400, 3, 18}},
			{{0, 20, 0, 200, 6, 18}, {0, 32, 0, 500, 5, 22}, {0, 48, 0, 500, 5, 26}},
			{{0, 28, 0, 250, 8, 25}, {0, 42, 0, 600, 7, 30}, {0, 60, 0, 600, 6, 35}},
			null, null, null,
			{{0, 0, 0, 100, 3, 0}, {0, 0, 0, 300, 3, 0}, {0, 0, 0, 300, 2, 0}},
			null,
			{{2, 8, 3, 100, 10, 0}, {3, 14, 5, 300, 12, 0}, {4, 20, 8, 300, 15, 0}}
	};

	public static final String[][] skillTexts = {
			{"烈焰斩", "挥出带火的一刀"},
			{"寒冰刺", "冰刺穿透前方的敌人"},
			{"雷霆击", "召来雷电轰击四周"},
			{"旋风破", "旋身横扫，威力最大"},
			null, null, null,
			{"回春诀", "每隔几秒恢复生命和魔法"},
			null,
			{"狂化", "变身，攻击、防御和速度提升"}
	};

	/**
	 * Actor types: the props row each actor starts from. [0] type, [2] flag word, [3] state,
	 * [4] x, [5] y, [6] sprite set, [7] body half width, [8] body height, [9] reach,
	 * [15] direction, [16] move step, [17] to [20] the base values Hero.reset copies.
	 * Type 0 is the hero, 1 to 3 the monsters.
	 */
	public static final short[][] actorTypes = {
			{0, 0, 0, 0, 120, 200, 1, 10, 40, 24, 0, 0, 0, 0, 0, 1, 6, 0, 0, 0, 0},
			{1, 0, 8, 1, 0, 0, 3, 10, 36, 20, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0},
			{2, 0, 8, 1, 0, 0, 4, 12, 40, 22, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0},
			{3, 0, 8, 1, 0, 0, 5, 16, 48, 26, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0}
	};

	/** Monster types 1 to 3: level, max HP, attack, defense, exp given, gold given. */
	public static final short[][] monsterStats = {
			{0, 0, 0, 0, 0, 0},
			{1, 30, 8, 2, 12, 5},
			{3, 60, 14, 5, 25, 12},
			{5, 120, 22, 9, 50, 30}
	};
}
