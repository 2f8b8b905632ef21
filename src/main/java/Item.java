/**
 * An item: info is {kind, id, count}; its type, price, level and stats come from its row in
 * Tables.items. Types: 0, 2, 3, 4 equipment (the hero's four slots), 1 cards, 5 potions, 6
 * special items.
 */
public final class Item {
	public short[] info = new short[3];
	public short[] extras = new short[0];
	/** Stat index (the order of Hero.levelStatIndex) to attrs index, -1 where none. */
	public static final short[] statIndex = {4, 6, 5, -1, 7, 8, 9, -1, -1, -1, -1, -1};

	/** A new item of the kind and id with count 0; adding it to the hero counts it. */
	public static Item create(short kind, short id) {
		Item item = new Item();
		item.info[0] = kind;
		item.info[1] = id;
		return item;
	}

	public short getKey() {
		return (short) (info[0] * 100 + info[1]);
	}

	public static boolean isSame(Item a, Item b) {
		return a.info[0] == b.info[0] && a.info[1] == b.info[1];
	}

	private int row() {
		for (int i = 0; i < Tables.items.length; i++) {
			if (Tables.items[i][0] == info[0] && Tables.items[i][1] == info[1]) {
				return i;
			}
		}
		return -1;
	}

	/** A new array each call: callers may clear what they get. */
	public short[] getStats() {
		short[] stats = new short[12];
		short[] row = Tables.items[row()];
		for (int i = 5; i < row.length; i += 2) {
			stats[row[i]] = row[i + 1];
		}
		return stats;
	}

	/** 0 type, 1 price, 2 level needed. */
	public int getValue(int index) {
		return Tables.items[row()][2 + index];
	}

	public int getType() {
		return getValue(0);
	}

	public int getPrice() {
		return getValue(1);
	}

	public int getCount() {
		return info[2];
	}

	public String getName() {
		return Tables.itemTexts[row()][0];
	}

	public String getDescription() {
		return Tables.itemTexts[row()][1];
	}
}
