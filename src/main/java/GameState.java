/*
 * Builds and pages the item rows a menu screen shows. open sets the mode and calls refresh, which
 * rebuilds the rows from the hero's inventory or reserve Hashtables or from Tables.items. fits
 * filters items by type for the mode, and insert keeps rows after a picker's first row in key
 * order. Each mode keeps its own cursor between opens unless reset is asked for. update moves the
 * cursor, current returns the chosen row, and the page helpers give the slice on screen.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The item list a menu screen shows: the rows of one mode, a cursor per mode and the page of rows
 * on screen. Modes: 0 the hero's four equipment slots (null where empty); 1 to 4 the equipment
 * for one slot, the worn item (or a null 返回 row when the slot is empty) first; 5 potions and
 * cards; 6 all equipment; 7 cards; 8 special items; 9 equipment for sale; 10 potions and cards
 * for sale. Rows after the first are sorted by key.
 */
public final class GameState {
	public static final GameState instance = new GameState();
	/** The item type each picker mode 1 to 4 lists. */
	private static final int[] pickerType = {-1, 0, 2, 3, 4};
	/** The picker mode GameMenu opens from each slot row of mode 0. */
	private static final int[] rowMode = {1, 2, 4, 3};
	private Vector rows = new Vector();
	private int mode;
	private int[] cursors = new int[11];

	/** The attrs index of the hero's slot for each equipment type. */
	private static final int[] slotOf = {29, -1, 33, 28, 32};

	public void open(int mode, boolean reset) {
		this.mode = mode;
		if (reset) {
			cursors[mode] = 0;
		}
		refresh();
	}

	public void refresh() {
		rows.removeAllElements();
		Hero hero = Game.hero;
		if (mode == 0) {
			for (int i = 0; i < 4; i++) {
				rows.addElement(worn(pickerType[rowMode[i]]));
			}
		} else if (mode <= 4) {
			rows.addElement(worn(pickerType[mode]));
			addFrom(hero.inventory);
		} else if (mode == 6) {
			addFrom(hero.inventory);
		} else if (mode <= 8) {
			addFrom(hero.reserve);
		} else {
			for (int i = 0; i < Tables.items.length; i++) {
				Item item = Item.create(Tables.items[i][0], Tables.items[i][1]);
				if (fits(item)) {
					insert(item);
				}
			}
		}
		// Keeps the cursor on a row after the list shrinks; with no rows it becomes 0.
		cursors[mode] = Math.max(0, Math.min(cursors[mode], rows.size() - 1));
	}

	private Item worn(int type) {
		// Looks up the inventory by the slot's number as a string key; null when no item has that
		// key.
		return (Item) Game.hero.inventory.get(String.valueOf(Game.hero.attrs[slotOf[type]]));
	}

	private void addFrom(Hashtable items) {
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			Item item = (Item) e.nextElement();
			// A picker skips the worn item already in row 0, compared by identity. For modes above
			// 4 the first test short-circuits, so an empty list is never read.
			if (fits(item) && (mode > 4 || item != rows.elementAt(0))) {
				insert(item);
			}
		}
	}

	private boolean fits(Item item) {
		int type = item.getType();
		switch (mode) {
			case 5:
			case 10:
				return type == 5 || type == 1;
			case 6:
			case 9:
				// Types 0, 2, 3 and 4.
				return type != 1 && type < 5;
			case 7:
				return type == 1;
			case 8:
				return type == 6;
			default:
				return type == pickerType[mode];
		}
	}

	private void insert(Item item) {
		int i = mode <= 4 ? 1 : 0;
		// Starts after a picker's row 0; a new item goes before any with an equal key: keys 5 and
		// 9 take 7 at index 1.
		while (i < rows.size() && ((Item) rows.elementAt(i)).getKey() < item.getKey()) {
			i++;
		}
		rows.insertElementAt(item, i);
	}

	/** Up and down move the cursor, wrapping at the ends; the page follows the cursor. */
	public void update() {
		int n = rows.size();
		if (n == 0) {
			return;
		}
		if (Input.pressed(1)) {
			// Moves up with wrapping: cursor 0 of 5 rows goes to 4.
			cursors[mode] = (cursors[mode] + n - 1) % n;
		} else if (Input.pressed(2)) {
			cursors[mode] = (cursors[mode] + 1) % n;
		}
	}

	/** The row under the cursor; in the shops a fresh item each call, so every purchase adds a new one. */
	public Item current() {
		if (rows.size() == 0) {
			return null;
		}
		Item item = get(cursors[mode]);
		return mode >= 9 ? Item.create(item.info[0], item.info[1]) : item;
	}

	public Item get(int index) {
		return (Item) rows.elementAt(index);
	}

	public int size() {
		return rows.size();
	}

	private int pageSize() {
		// Potions, all equipment and special items show 3 rows a page; other modes show 4.
		return mode == 5 || mode == 6 || mode == 8 ? 3 : 4;
	}

	public int firstVisible() {
		// Pages start at multiples of the page size: cursor 5 with 4 rows a page shows rows 4 to
		// 7, selected row 1.
		return cursors[mode] - cursors[mode] % pageSize();
	}

	public int selectedIndex() {
		return cursors[mode] - firstVisible();
	}

	public int visibleCount() {
		return Math.min(pageSize(), rows.size() - firstVisible());
	}
}
