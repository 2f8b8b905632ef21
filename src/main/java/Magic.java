/**
 * The hero's skills: 0 to 3 are cast with keys 1, 3, 7 and 9, 7 restores HP and MP over time, 9
 * is the transform. A skill has level 0 (not learned) to 3; its values per level are in
 * Tables.skills.
 */
public final class Magic {
	/** learned[skill * 3 + n] is set once the skill has reached level n + 1. */
	public static boolean[] learned = new boolean[30];
	/**
	 * Param number to column of a Tables.skills row: 0 the transform's move-step bonus, 5 attack,
	 * 6 defense, 11 points, 12 seconds.
	 */
	private static final byte[] column = {0, -1, -1, -1, -1, 1, 2, -1, -1, -1, -1, 3, 4};

	/** The skills of a new game: the first cast skill and the transform at level 1. */
	static void reset() {
		learned = new boolean[30];
		learned[0] = true;
		learned[27] = true;
	}

	private static int level(int skill) {
		int n = 0;
		while (n < 3 && learned[skill * 3 + n]) {
			n++;
		}
		return n;
	}

	public static boolean isLearned(int skill) {
		return learned[skill * 3];
	}

	public static boolean isMaxed(int skill) {
		return learned[skill * 3 + 2];
	}

	public static void levelUp(byte skill) {
		int n = level(skill);
		if (n < 3) {
			learned[skill * 3 + n] = true;
		}
	}

	/**
	 * The param at the skill's level. Param 11, the points the next level takes, is 0 once maxed;
	 * before the skill is learned it reads level 1's, so the skill screen shows the first target.
	 */
	public static int getParam(int skill, int param) {
		int n = level(skill);
		if (param == 11) {
			return n == 3 ? 0 : skillValueAt(skill, Math.max(n, 1), 11);
		}
		return skillValueAt(skill, n, param);
	}

	/** The param at a level; 0 at level 0 and for params a skill does not have. */
	public static int skillValueAt(int skill, int level, int param) {
		if (level == 0 || param >= column.length || column[param] < 0) {
			return 0;
		}
		return Tables.skills[skill][level - 1][column[param]];
	}

	public static int getManaCost(byte skill) {
		int n = level(skill);
		return n == 0 ? 0 : Tables.skills[skill][n - 1][5];
	}

	public static String getName(int skill) {
		return Tables.skillTexts[skill][0];
	}

	public static String getDescription(int skill) {
		return Tables.skillTexts[skill][1];
	}
}
