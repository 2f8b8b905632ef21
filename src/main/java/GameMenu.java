/*
 * Runs the in-game menus as a stack of screen ids: pushState and popState keep navBuf, navTop,
 * screen and prevScreen in step, update handles input for the top screen only, and drawCurrent
 * paints every stacked screen from bottom to top. Most screens share one list model,
 * GameState.instance, which they open in a screen-specific mode before moving its selection and
 * reading its current item. Sub-states such as quantity pickers and notices are boolean flags that
 * update checks in a fixed order, so the first set flag takes all input for that frame. A modal
 * dialog (showDialog, updateDialog, drawDialog) grows to full size and then leaves its answer in
 * menuResult, which the skill, load and save screens poll to clear their flags. The same class
 * also draws the in-play status bars and soft keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is exactly one menu state; screens keep their flags between
 * visits unless pushState resets them.
 */
public final class GameMenu {
    /**
     * Shared list model. pushState and update call open(mode, ...) with mode 5 for screen 4, 6 for
     * screen 10, 8 for screen 6, 0 and then 1 to 4 for screen 5, 7 for the fuse card picker and 9
     * or 10 for the shop.
     */
    private static GameState state = GameState.instance;
    /**
     * Tab index that screen 6 last acted on; a differing tabNav cursor triggers a screen swap.
     */
    private static byte lastTab = 0;
    /**
     * Its length, 3, sets the entry count of tabNav in the static initializer.
     */
    private static String[] tabTitles = {"\u7269\u54c1", "\u88c5\u5907", "\u7279\u6b8a"};
    /**
     * Short three-byte cursor layout (cursor, count, orientation) that pollNav moves horizontally
     * in screen 6.
     */
    private static byte[] tabNav;
    /**
     * True from showDialog until updateDialog takes an answer key.
     */
    public static boolean active;
    /**
     * Grows by 50 per updateDialog call until it reaches minWidth; drawDialog centres the box on
     * this current size.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * 0 while the dialog waits, 1 after 4096, 2 after 8192, 3 after 128 or 16384; screens treat
     * any value above 0 as answered.
     */
    private static int menuResult; // dialog result / selected action
    /**
     * Target size chosen by the style in showDialog; body and labels are drawn only once the box
     * has reached it.
     */
    private static int minWidth;
    private static int minHeight;
    /**
     * Wrapped text drawn inside the box; null draws no body.
     */
    private static String dialogBody;
    /**
     * Null hides the label and also disables the key that would answer with it.
     */
    private static String confirmLabel;
    private static String cancelLabel;
    /**
     * Vertical scroll of the body in pixels, 0 or negative; updateDialog moves it one line height
     * plus 2 at a time.
     */
    private static int scrollOffset;
    /**
     * Height of the wrapped body as returned by the last drawDialog, compared with the visible
     * height to allow scrolling.
     */
    private static int scrollTotal;
    /**
     * Style 3 pushes the text 25 pixels down and ignores the 128/16384 answer; style 4 draws the
     * body left aligned without the two-colour variant.
     */
    private static int dialogStyle; // dialog style/type
    /**
     * Top-left corner recomputed by growPanel so the panel stays centred on the 240 by 320 screen.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Width is fixed at 192 by openPanel; height comes from its caller.
     */
    public static int panelTargetWidth;
    public static int panelTargetHeight;
    /**
     * Screen id just below the top of the stack, or -1 when the top is the bottom entry.
     */
    private static int prevScreen;
    /**
     * Id at navBuf[navTop], read by update; -1 after popState empties the stack.
     */
    static int screen;
    /**
     * Stack of screen ids, 15 slots; pushState never stores an id twice, because pushing an id
     * already present cuts the stack back to it.
     */
    private static int[] navBuf;
    /**
     * Index of the top entry; -1 means empty.
     */
    private static int navTop;
    /**
     * Hero whose stats the menu reads and changes; several pushState cases rebind it to Game.hero.
     */
    private static Hero player;
    /**
     * Scratch rectangle from SpriteUtil.getRect, overwritten by each draw step that places a
     * value.
     */
    private static short[] clickRect;
    /**
     * Counts 0 to 6 and restarts, advanced once per update call.
     */
    private static int frameTick;
    /**
     * String cache of player attributes built by refreshStats; 13 slots.
     */
    private static String[] statTexts;
    /**
     * Two-entry buffer filled by selectFrame in drawPortrait.
     */
    private static short[] portraitFrame;
    /**
     * True while screen 5 shows the list of items for the chosen equipment slot instead of the
     * slot list.
     */
    private static boolean choosingEquip;
    /**
     * Set when equipItem returns false; shared by screens 5 and 10 and cleared only by an 8192
     * press there.
     */
    private static boolean levelTooLow;
    /**
     * Bonus values from Hero.copyStats and Game.hero.getEquipDelta for the highlighted item, 12 entries
     * indexed by attribute; all zero when nothing is highlighted.
     */
    private static short[] itemBonus;
    /**
     * Per-attribute change from Game.hero.getEquipDelta; only its sign is used, to pick the draw
     * style in drawEquipPanel.
     */
    private static short[] equipDelta;
    /**
     * Set for type 1 items in screen 4; the notice shows until an 8192 press.
     */
    private static boolean cannotUse;
    private static String cannotUseText;
    /**
     * True while the two-option action menu is open on screens 4 and 10.
     */
    private static boolean choosingAction;
    /**
     * 0 or 1; up or down toggles it. Option 0 uses or equips the item, option 1 opens the quantity
     * picker.
     */
    private static int actionOption;
    /**
     * While set, left and right change quantity and a 20480 press sells that many.
     */
    private static boolean choosingQuantity;
    /**
     * Stays between 1 and the current item's count; reset to 1 each time the picker opens.
     */
    private static int quantity;
    private static boolean confirmUnequip;
    private static String unequipText;
    /**
     * Vertical four-entry cursor over the skills, set up by pushState(7).
     */
    private static byte[] skillNav;
    /**
     * Copy of skillNav[0] taken each frame screen 7 reads input; -1 before the first poll.
     */
    private static int skillIndex;
    /**
     * Points invested per action: returns to 2 when the 20480 key is not held and grows by one
     * each frame it is.
     */
    private static int pointStep;
    private static boolean skillNotLearned;
    /**
     * Vertical cursor with 4 entries: three card slots (0 to 2) and the result slot (3).
     */
    private static byte[] fuseNav;
    /**
     * Item keys of the cards placed in the three slots; -1 marks an empty slot.
     */
    private static short[] fuseSlots;
    /**
     * This flag and the next three block skill input while their dialog is open; an answer clears
     * all four.
     */
    private static boolean notEnoughPoints;
    private static boolean skillMaxed;
    /**
     * Set by selecting the result slot; a 20480 press upgrades and starts the animation, 8192
     * cancels.
     */
    private static boolean confirmUpgrade;
    /**
     * While set, the shared list (mode 7) chooses the card for the slot under fuseNav.
     */
    private static boolean pickingCard;
    /**
     * Set once the upgrade is accepted; drawFusePanel plays the animation, consumes the cards and
     * moves to the skill screen.
     */
    private static boolean upgrading;
    private static boolean skillUpgraded;
    /**
     * Set when a card pick is confirmed; drawFusePanel plays the slot animation and then moves the
     * cursor to the next empty slot.
     */
    private static boolean slotFilled;
    /**
     * Recomputed every frame in screen 9: true only when no slot holds -1.
     */
    private static boolean slotsFull;
    /**
     * Built from the three cards' first stat value in update; values 0 to 3 select a skill to
     * level up, and drawFusePanel adds it to icon ids 1500 and 1504.
     */
    private static int fuseResult;
    private static byte[] cardNav;
    /**
     * Horizontal two-entry cursor picking between the open and the finished quest lists.
     */
    private static byte[] questTabNav;
    /**
     * One row per quest: [0] the title with a status suffix, [1] the detail text.
     */
    private static String[][] questEntries;
    /**
     * Long grid layout written by initBuf: buf[0] cursor inside the visible window, buf[1] row,
     * buf[2] row count, buf[3] row length 4, buf[4] length of the last row, buf[8] window offset.
     */
    private static byte[] questListNav;
    /**
     * While set, screen 8 shows the detail text of questIndex and only an 8192 press closes it.
     */
    private static boolean showingQuest;
    /**
     * Index into questEntries, taken from cellIndex when a quest is selected.
     */
    private static int questIndex;
    /**
     * Horizontal cursor over the six main menu tabs; navigate reads it after moving it to pick the
     * next screen.
     */
    private static byte[] navParams;
    private static String[] menuTitles;
    /**
     * Copy of navParams[0] made by navigate after the cursor has moved.
     */
    private static int menuSelection;
    private static byte curTab;
    /**
     * 0 makes the shop open list mode 9 and buy with addItem; 1 opens mode 10 and buys with
     * addBuff.
     */
    private static byte shopMode;
    /**
     * While set, left and right change buyAmount and a 20480 press buys.
     */
    private static boolean choosingAmount;
    private static boolean notEnoughGold;
    private static String notEnoughGoldText;
    /**
     * Kept between 1 and 999 by the picker.
     */
    private static int buyAmount;
    /**
     * This flag and the next show a dialog on screen 13 until menuResult turns positive.
     */
    private static boolean noSaveData;
    private static boolean loadFailed;
    public static Image expIcon;
    /**
     * Set when saving over an existing record; the overwrite happens only after the dialog answers
     * 1 or 3.
     */
    private static boolean confirmOverwrite;
    private static boolean saveFailed;
    private static boolean cannotSave;
    private static boolean saveSucceeded;
    /**
     * 0 or 1; the record number passed to Game is slotIndex + 1.
     */
    private static int slotIndex;
    /**
     * Display names of the two records, reread after each load setup, save and reloadSlot.
     */
    private static String[] recordNames;
    public static boolean menuFlag;

    static {
        // Three tabs, horizontal, cursor at 0.
        setCursor(tabNav = new byte[3], tabTitles.length, 0);
        dialogStyle = 0;
        navBuf = new int[15];
        // Empty stack; the first pushState stores its id at index 0.
        navTop = -1;
        statTexts = new String[13];
        portraitFrame = new short[2];
        choosingEquip = false;
        levelTooLow = false;
        // 12 entries cover every attribute index the equip panel reads (0, 2, 4, 5, 6 and 9).
        itemBonus = new short[12];
        equipDelta = new short[12];
        cannotUse = false;
        cannotUseText = "\u4e0d\u80fd\u4f7f\u7528";
        quantity = 1;
        confirmUnequip = false;
        unequipText = "\u5df2\u88c5\u5907\u7269\u54c1\uff0c\u662f\u5426\u5378\u8f7d\uff1f";
        skillNav = new byte[3];
        // Stays -1 until screen 7 first polls its cursor.
        skillIndex = -1;
        // The first frame that reads input sets this to 2 or grows it, so 1 is never used for an
        // investment.
        pointStep = 1;
        fuseNav = new byte[3];
        fuseSlots = new short[3];
        upgrading = false;
        skillUpgraded = false;
        slotFilled = false;
        slotsFull = false;
        cardNav = new byte[3];
        questTabNav = new byte[3];
        questListNav = new byte[9];
        questIndex = 0;
        menuTitles = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u5361\u724c",
                "\u7cfb\u7edf"};
        // Six tabs, horizontal, cursor at 0.
        setCursor(navParams = new byte[3], menuTitles.length, 0);
        shopMode = 0;
        choosingAmount = false;
        notEnoughGold = false;
        notEnoughGoldText = "\u91d1\u5e01\u4e0d\u8db3";
        buyAmount = 1;
        menuFlag = false;
    }

    /**
     * Lays the list out as rows of 4: buf[2] is the row count rounded up and buf[4] the length of
     * the last row. Example: 10 entries give 3 rows with 2 in the last, 8 give 2 rows with 4 in
     * the last, 0 give 0 rows and 0. Cursor, row and window offset all start at 0.
     */
    private static void initBuf(byte[] buf, int count, int pageSize, byte x, byte y, int option) {
        buf[0] = 0;
        buf[1] = 0;
        buf[7] = (byte) option;
        // Integer division rounds down, so one row is added for a remainder; 10 / 4 = 2 becomes 3.
        byte x2 = (byte) (count / 4);
        if (count % 4 != 0) {
            x2 = (byte) (x2 + 1);
        }
        buf[2] = x2;
        buf[3] = 4;
        byte a = (byte) (count % 4);
        // A positive multiple of 4 leaves remainder 0, so the last row is full (4), not empty.
        if (!(count == 0 || count % 4 != 0)) {
            a = buf[3];
        }
        buf[4] = a;
        buf[5] = -1;
        buf[6] = 2;
        buf[8] = 0;
    }

    /**
     * Counts full rows plus the last one: 10 entries give (3 - 1) * 4 + 2 = 10; an empty layout
     * gives 0.
     */
    private static int totalCells(byte[] buf) {
        if (buf[2] == 0) {
            return 0;
        }
        return ((buf[2] - 1) * buf[3]) + buf[4];
    }

    /**
     * The last row may be short, so it returns buf[4]; any other row is 4 long, and an empty
     * layout gives 0.
     */
    private static byte rowLength(byte[] buf) {
        if (buf[2] == 0) {
            return 0;
        }
        if (buf[1] == buf[2] - 1) {
            return buf[4];
        }
        return buf[3];
    }

    /**
     * Absolute list index of the highlighted entry: row start, plus window offset, plus cursor.
     * Row 1, offset 2, cursor 1 gives 4 + 2 + 1 = 7.
     */
    private static byte cellIndex(byte[] buf) {
        return (byte) (((buf[1] * buf[3]) + buf[8]) + buf[0]);
    }

    /**
     * Absolute index of the first visible entry, which drawQuestList uses to start drawing the
     * window.
     */
    private static byte cellOffset(byte[] buf) {
        return (byte) ((buf[1] * buf[3]) + buf[8]);
    }

    /**
     * Short layout used by pollNav and navigate: buf[0] is the cursor (reset to 0), buf[1] the
     * entry count, buf[2] the orientation (0 horizontal, 1 vertical). This is not the layout
     * initBuf writes.
     */
    private static void setCursor(byte[] buf, int count, int orientation) {
        buf[0] = 0;
        buf[1] = (byte) count;
        buf[2] = (byte) orientation;
    }

    // buf[0] is the cursor, buf[1] the entry count, buf[2] 0 for a horizontal and 1 for a vertical list
    private static int pollNav(byte[] buf) {
        // Up to -7 and -6 step the cursor back and forward along its axis and wrap; -4 and -5
        // report the cross axis without moving. A 20480 press gives -1 and 8192 or 32768 gives -2;
        // these checks come last, so they override any move result.
        int result = -3; // no action
        if ((buf[2] == 0 && Input.pressed(4)) || (buf[2] == 1 && Input.pressed(1))) {
            buf[0] = (byte) (buf[0] - 1);
            // Moving back from 0 wraps to the last entry; with 3 entries the cursor goes 0 to 2.
            buf[0] = buf[0] < 0 ? (byte) (buf[1] - 1) : buf[0];
            if (buf[2] == 0) {
                result = -7;
            }
            if (buf[2] == 1) {
                result = -4;
            }
        }
        if ((buf[2] == 0 && Input.pressed(8)) || (buf[2] == 1 && Input.pressed(2))) {
            buf[0] = (byte) (buf[0] + 1);
            // Moving forward past the last entry wraps back to 0.
            buf[0] = buf[0] > buf[1] - 1 ? (byte) 0 : buf[0];
            if (buf[2] == 0) {
                result = -6;
            }
            if (buf[2] == 1) {
                result = -5;
            }
        }
        if ((buf[2] == 0 && Input.pressed(1)) || (buf[2] == 1 && Input.pressed(4))) {
            if (buf[2] == 0) {
                result = -4;
            }
            if (buf[2] == 1) {
                result = -7;
            }
        }
        if ((buf[2] == 0 && Input.pressed(2)) || (buf[2] == 1 && Input.pressed(8))) {
            if (buf[2] == 0) {
                result = -5;
            }
            if (buf[2] == 1) {
                result = -6;
            }
        }
        // The else makes 20480 win when it is pressed together with a back key.
        if (Input.pressed(20480)) {
            result = -1;
        } else if (Input.pressed(8192) || Input.pressed(32768)) {
            result = -2;
        }
        return result;
    }

    /**
     * Opens the modal box, starting at size zero so updateDialog animates it. Callers pass "" or
     * null for a missing label, and both end as null. The style picks the full size; styles not
     * listed keep the sizes left by the previous call.
     */
    public static void showDialog(String body, String confirm, String cancel, int style) {
        dialogBody = body;
        confirmLabel = confirm;
        cancelLabel = cancel;
        if (confirm == "") {
            confirmLabel = null;
        }
        if (cancel == "") {
            cancelLabel = null;
        }
        // A zero size and a zero result make the box regrow and make pollers see no answer until a
        // key is taken after growth.
        dialogWidth = 0;
        dialogHeight = 0;
        menuResult = 0;
        active = true;
        scrollOffset = 0;
        dialogStyle = style;
        switch (style) {
            case 0:
                minWidth = 210;
                // Four text lines of lineHeight + 2 plus 3 pixels; with a line height of 14 this
                // gives 4 * 16 + 3 = 67.
                minHeight = ((ScreenMetrics.lineHeight + 2) << 2) + 3;
                break;
            case 1:
            case 4:
                minWidth = 210;
                minHeight = 145;
                break;
            case 3:
                minWidth = 238;
                minHeight = 318;
                break;
            default:
                break;
        }
    }

    /**
     * Centres the box on the 240 by 320 screen at its current animated size, then draws a fill and
     * three nested outlines one pixel apart.
     */
    public static void drawDialog(Graphics g) {
        int x = (240 - dialogWidth) / 2;
        int y = (320 - dialogHeight) / 2;
        StreamUtil.fillBox(g, x + 3, y + 3, dialogWidth - 4, dialogHeight - 4, 7400946);
        strokePanel(g, x, y, dialogWidth, dialogHeight, 2303268);
        strokePanel(g, x + 1, y + 1, dialogWidth - 2, dialogHeight - 2, 9496760);
        strokePanel(g, x + 2, y + 2, dialogWidth - 4, dialogHeight - 4, 1341075);
        // Text and labels appear only once the box has reached its target size, so nothing is
        // drawn while it grows.
        if (!(dialogWidth < minWidth || dialogHeight < minHeight)) {
            g.setColor(15132164);
            if (dialogBody != null) {
                int top = 0;
                // Style 3 leaves a 25-pixel band above the body and shortens the text area by the
                // same amount.
                if (dialogStyle == 3) {
                    top += 25;
                }
                // The wrap helpers return the full text height, stored in scrollTotal for
                // updateDialog's scroll limits.
                if (dialogStyle == 4) {
                    scrollTotal = StreamUtil.drawWrapped(g, dialogBody, scrollOffset, x + 3, y + top + 5, dialogWidth - 8,
                            dialogHeight - 22 - top, Graphics.LEFT | Graphics.TOP);
                } else {
                    scrollTotal = StreamUtil.drawWrappedColored(g, dialogBody, scrollOffset, x + 3, y + top + 5,
                            dialogWidth - 8, dialogHeight - 22 - top, Graphics.HCENTER | Graphics.TOP, 6961408, 16777215);
                }
            }
            // Labels sit in the bottom corners, confirm at the left and cancel at the right, 2
            // pixels above the bottom edge.
            if (confirmLabel != null) {
                StreamUtil.drawOutlined(g, confirmLabel, x + 4, (y + dialogHeight) - 2, Graphics.LEFT | Graphics.BOTTOM,
                        16777215, 0);
            }
            if (cancelLabel != null) {
                StreamUtil.drawOutlined(g, cancelLabel, (x + dialogWidth) - 4, (y + dialogHeight) - 2,
                        Graphics.RIGHT | Graphics.BOTTOM, 16777215, 0);
            }
        }
    }

    /**
     * Each call first grows the box, 50 pixels per dimension, clamped to the target: width 210
     * takes five calls (50, 100, 150, 200, 210) and height 67 takes two. Once the box is full, one
     * key per call is checked in order: 4096, 8192, then 128 or 16384. Otherwise up and down
     * scroll the body.
     */
    public static void updateDialog() {
        if (dialogWidth < minWidth || dialogHeight < minHeight) {
            // The grow branch also reaches Input.clear, so presses made during the animation are
            // dropped.
            dialogWidth += 50;
            if (dialogWidth > minWidth) {
                dialogWidth = minWidth;
            }
            dialogHeight += 50;
            if (dialogHeight > minHeight) {
                dialogHeight = minHeight;
            }
        } else if (Input.pressed(4096) && confirmLabel != null) {
            menuResult = 1;
            active = false;
        } else if (Input.pressed(8192) && cancelLabel != null) {
            menuResult = 2;
            active = false;
        } else if ((Input.pressed(128) || Input.pressed(16384)) && confirmLabel != null) {
            // Style 3 ignores this key and returns before Input.clear.
            if (dialogStyle == 3) {
                return;
            }
            menuResult = 3;
            active = false;
        } else {
            if (Input.pressed(1)) {
                // Up moves the text down by one line step, but only when the body overflows the
                // view; the offset is clamped to 0 so it cannot scroll past the top.
                if (scrollTotal >= dialogHeight - 22 && (scrollOffset = scrollOffset + (ScreenMetrics.lineHeight + 2)) > 0) {
                    scrollOffset = 0;
                }
                return;
            }
            // Down scrolls while text is still hidden below. With a view of 45, a total of 100 and
            // a step of 16, the offset goes 0, -16, -32, -48, -64 and stops there, because 64 + 45
            // is not below 100.
            if (Input.pressed(2) && scrollTotal >= dialogHeight - 22
                    && Math.abs(scrollOffset) + (dialogHeight - 22) < scrollTotal) {
                scrollOffset -= ScreenMetrics.lineHeight + 2;
            }
            return;
        }
        // Reached only after growing or after an answer is recorded; the scroll paths and the
        // style 3 return keep input intact.
        Input.clear();
    }

    /**
     * Starts a panel grow animation from zero size toward a width of 192 and the given height; the
     * style argument is not read.
     */
    public static void openPanel(int style, int height) {
        panelTargetWidth = 192;
        panelTargetHeight = height;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
    }

    /**
     * Adds 60 per call, clamps each dimension and recentres. For a target of 192 by 150, widths go
     * 60, 120, 180, 192 and heights 60, 120, 150, 150, so four calls return true and the fifth
     * returns false.
     */
    public static boolean growPanel() {
        if (panelWidth >= panelTargetWidth && panelHeight >= panelTargetHeight) {
            return false;
        }
        panelWidth += 60;
        panelHeight += 60;
        if (panelWidth > panelTargetWidth) {
            panelWidth = panelTargetWidth;
        }
        if (panelHeight > panelTargetHeight) {
            panelHeight = panelTargetHeight;
        }
        panelX = (240 - panelWidth) / 2;
        panelY = (320 - panelHeight) / 2;
        return true;
    }

    /**
     * Exact equality works because growPanel clamps each dimension to its target.
     */
    public static boolean isPanelFull() {
        return panelWidth == panelTargetWidth && panelHeight == panelTargetHeight;
    }

    public static void setPlayer(Hero actor) {
        player = actor;
    }

    /**
     * Caches player stats as strings for drawing; the cache stays stale until this runs again.
     * Slot 5 holds attrs[11], which the shop compares against prices as the player's gold.
     */
    private static void refreshStats() {
        statTexts[0] = String.valueOf(player.attrs[8]);
        statTexts[1] = String.valueOf(player.attrs[9]);
        statTexts[2] = String.valueOf(player.attrs[40]);
        statTexts[3] = String.valueOf(player.attrs[2]);
        statTexts[4] = String.valueOf(player.attrs[36]);
        statTexts[5] = String.valueOf(player.attrs[11]);
        statTexts[6] = String.valueOf(player.attrs[0]);
        // Slots 7 to 9 and 12 hold current/maximum pairs such as "30/120".
        statTexts[7] = String.valueOf(player.attrs[10]) + "/" + String.valueOf(player.attrs[26]);
        statTexts[8] = String.valueOf(player.attrs[4]) + "/" + String.valueOf(player.attrs[5]);
        statTexts[9] = String.valueOf(player.attrs[6]) + "/" + String.valueOf(player.attrs[7]);
        statTexts[12] = String.valueOf(player.attrs[44]) + "/" + String.valueOf(player.attrs[45]);
    }

    /**
     * Runs one frame of input for the top screen only. Sub-state flags are checked first and a
     * matching one ends the frame with break or return. Most screens end with navigate(navParams),
     * so left and right keep switching main tabs while the sub-screen is idle.
     */
    public static void update() {
        int current = screen;
        if (++frameTick > 6) {
            frameTick = 0;
        }
        switch (current) {
            // Screens 0 to 2, 11 and 23 take no input here.
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Forcing the tab cursor to 0 before navigate means right always leads to tab 1
                // and left wraps to tab 5 from this screen, then falls through to the shared
                // navigate call.
                navParams[0] = 0;
            case 14:
                navigate(navParams);
                break;
            case 4:
                // Priority order: notice, then quantity picker, then action menu, then the list
                // itself.
                if (cannotUse) {
                    if (Input.pressed(8192)) {
                        cannotUse = false;
                    }
                    break;
                }
                if (choosingQuantity) {
                    if (Input.pressed(4)) {
                        if (quantity > 1) {
                            quantity--;
                        } else {
                            quantity = 1;
                        }
                    } else if (Input.pressed(8)) {
                        // Quantity is capped at the stack size of the current item; if the stack
                        // has shrunk below it, the value snaps down to the count.
                        if (quantity < state.current().getCount()) {
                            quantity++;
                        } else {
                            quantity = state.current().getCount();
                        }
                    } else {
                        // Neither left, right nor 20480: an 8192 press closes the picker, anything
                        // else keeps it open.
                        if (!Input.pressed(20480)) {
                            if (Input.pressed(8192)) {
                                choosingQuantity = false;
                            }
                            break;
                        }
                        // Sells the stack part for half price, multiplying before dividing: 3 at a
                        // price of 25 give 75 / 2 = 37 coins.
                        player.removeBuffStack(state.current(), quantity);
                        player.addCoins(quantity * state.current().getPrice() / 2);
                        // The gold text in statTexts is cached, so it is rebuilt after coins
                        // change, and the list is refreshed because counts changed.
                        refreshStats();
                        choosingQuantity = false;
                        state.refresh();
                    }
                } else {
                    if (choosingAction) {
                        if (Input.pressed(1) || Input.pressed(2)) {
                            // With only two options, either vertical key flips between them.
                            actionOption = actionOption == 0 ? 1 : 0;
                        }
                        if (Input.pressed(20480)) {
                            switch (actionOption) {
                                case 0:
                                    choosingAction = false;
                                    // Option 0 uses the item at once; option 1 opens the quantity
                                    // picker at 1.
                                    Game.hero.consumeBuff(state.current());
                                    state.refresh();
                                    break;
                                case 1:
                                    choosingAction = false;
                                    choosingQuantity = true;
                                    quantity = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (Input.pressed(8192)) {
                            choosingAction = false;
                        }
                        break;
                    }
                    state.update();
                    Item item = state.current();
                    if (Input.pressed(20480)) {
                        // On an empty list the selection key ends the frame, so navigate does not
                        // run on that frame.
                        if (state.size() <= 0) {
                            return;
                        }
                        // Items of type 1 only get the cannot-use notice; all others open the
                        // action menu at option 0.
                        if (item.getType() == 1) {
                            cannotUse = true;
                        } else {
                            choosingAction = true;
                            actionOption = 0;
                        }
                    }
                    navigate(navParams);
                }
                return;
            case 5:
                if (levelTooLow) {
                    if (Input.pressed(8192)) {
                        levelTooLow = false;
                    }
                    break;
                }
                // Second stage of screen 5: a list of items for one slot, opened by open(1 to 4).
                // itemBonus and equipDelta follow the highlighted item every frame.
                if (choosingEquip) {
                    state.update();
                    if (state.current() != null) {
                        itemBonus = Hero.copyStats(state.current());
                        equipDelta = Game.hero.getEquipDelta(state.current());
                    } else {
                        clearStats();
                    }
                    if (Input.pressed(20480)) {
                        clearStats();
                        // A null current item ends the list stage without equipping; a refused
                        // equip keeps the list open and shows the level notice.
                        if (state.current() != null) {
                            if (Game.hero.equipItem(state.current())) {
                                refreshStats();
                                // Going back to mode 0 redisplays the slot list, and refreshStats
                                // keeps the cached stats in line with the new gear.
                                state.open(0, false);
                                choosingEquip = false;
                            } else {
                                levelTooLow = true;
                            }
                        } else {
                            state.open(0, false);
                            clearStats();
                            choosingEquip = false;
                        }
                    }
                    if (Input.pressed(8192)) {
                        state.open(0, false);
                        clearStats();
                        choosingEquip = false;
                    }
                    break;
                }
                state.update();
                if (state.current() != null) {
                    itemBonus = Hero.copyStats(state.current());
                    equipDelta = Game.hero.getEquipDelta(state.current());
                } else {
                    clearStats();
                }
                if (Input.pressed(20480)) {
                    // Maps the highlighted slot row to a list mode: row 0 to 1, 1 to 2, 2 to 4, 3
                    // to 3, and any other row to 2.
                    int listMode = 2;
                    switch (state.selectedIndex()) {
                        case 0:
                            listMode = 1;
                            break;
                        case 1:
                            listMode = 2;
                            break;
                        case 2:
                            listMode = 4;
                            break;
                        case 3:
                            listMode = 3;
                            break;
                        default:
                            break;
                    }
                    state.open(listMode, true);
                    choosingEquip = true;
                }
                navigate(navParams);
                return;
            case 6: {
                state.update();
                // Tab moves happen inside pollNav; the change is only detected by comparing the
                // cursor with lastTab below.
                int navResult = pollNav(tabNav);
                boolean handled;
                byte tab = tabNav[0];
                // lastTab remembers the tab last acted on. A change swaps in screen 4, 10 or 6 and
                // clears input so the new screen does not read the same press. drawFusePanel
                // resets lastTab to 0.
                if (tab != lastTab) {
                    lastTab = tab;
                    switch (tab) {
                        case 0:
                            popState();
                            pushState(4);
                            break;
                        case 1:
                            popState();
                            pushState(10);
                            break;
                        case 2:
                            popState();
                            pushState(6);
                            break;
                        default:
                            break;
                    }
                    Input.clear();
                    handled = true;
                } else if (navResult == -2) {
                    popState();
                    pushState(11);
                    Input.clear();
                    handled = true;
                } else {
                    handled = false;
                }
                if (!handled) {
                    navigate(navParams);
                }
                return;
            }
            case 7:
                // Input is read only while no skill dialog is open; when one is, the else branch
                // waits for its answer.
                if (!notEnoughPoints && !skillMaxed && !skillUpgraded && !skillNotLearned) {
                    if (Input.held(20480)) {
                        pointStep++;
                    } else {
                        pointStep = 2;
                    }
                    int navResult = pollNav(skillNav);
                    skillIndex = skillNav[0];
                    // A held key reinvests every frame, each time with a step one larger, so
                    // holding spends points faster.
                    if (navResult == -1 || Input.held(20480)) {
                        switch (skillIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                // Skills 0 to 3 must be learned and below their cap before any
                                // points move; each case opens a one-button dialog and ends the
                                // frame.
                                if (!Magic.isLearned(skillIndex)) {
                                    skillNotLearned = true;
                                    showDialog("\u6280\u80fd\u8fd8\u672a\u5b66\u4e60", "\u786e\u5b9a", "", 0);
                                    return;
                                }
                                if (Magic.isMaxed(skillIndex)) {
                                    skillMaxed = true;
                                    showDialog("\u5df2\u7ecf\u5230\u8fbe\u6280\u80fd\u4e0a\u9650", "\u786e\u5b9a", "", 0);
                                    return;
                                }
                                // If fewer points are left than the step asks for, all remaining
                                // points are spent and the step is cut to match. Example: 3
                                // available and a step of 5 set attrs[27] to 0, invest 3 and open
                                // the warning dialog.
                                int wanted = pointStep;
                                int available = player.getSkillPoints();
                                int left = available - wanted;
                                int spent;
                                if (left < 0) {
                                    player.attrs[27] = 0;
                                    spent = available;
                                } else {
                                    player.attrs[27] = left;
                                    spent = wanted;
                                }
                                // spent differs from the step only when points ran short; the cut
                                // step is then what gets added below.
                                if (pointStep != spent) {
                                    pointStep = spent;
                                    notEnoughPoints = true;
                                    showDialog("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9", "\u786e\u5b9a", "", 0);
                                }
                                // attrs[54] to attrs[57] hold the invested points of skills 0 to
                                // 3.
                                player.attrs[54 + skillIndex] += pointStep;
                                int progress = player.attrs[54 + skillIndex];
                                int needed = Magic.getParam(skillIndex, 11);
                                // Points past the requirement go to addSkillPoints. Example: progress 120
                                // against 100 needed passes 20.
                                if (progress >= needed) {
                                    // Magic.levelUp runs once per threshold crossing, with the
                                    // surplus passed to addSkillPoints.
                                    player.addSkillPoints(progress - needed);
                                    Magic.levelUp((byte) skillIndex);
                                    skillUpgraded = true;
                                    showDialog("\u6280\u80fd\u63d0\u5347\u4e00\u7ea7", "\u786e\u5b9a", "", 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (menuResult > 0) {
                    notEnoughPoints = false;
                    skillMaxed = false;
                    skillUpgraded = false;
                    skillNotLearned = false;
                }
                navigate(navParams);
                return;
            case 8: {
                // While details are open only an 8192 press is read; tab and list input are
                // ignored.
                if (showingQuest) {
                    if (Input.pressed(8192)) {
                        showingQuest = false;
                    }
                    break;
                }
                int tabResult = pollNav(questTabNav);
                // Only an actual tab move rebuilds the list; tab 0 lists open quests with one of
                // three status suffixes, tab 1 finished quests with a single suffix.
                if (tabResult == -7 || tabResult == -6) {
                    if (questTabNav[0] == 0) {
                        int[] quests = Game.openQuests();
                        questEntries = new String[quests.length][2];
                        for (int i = 0; i < quests.length; i++) {
                            // Titles and texts are paired in questStrings: quest 3 uses entries 6
                            // and 7.
                            questEntries[i][0] = Game.questStrings[quests[i] << 1];
                            // State 99 and state 100 each get their own suffix; any other state
                            // gets the third.
                            if (Game.questStates[quests[i]] == 99) {
                                questEntries[i][0] = questEntries[i][0] + "(\u672a\u63d0\u4ea4)";
                            } else if (Game.questStates[quests[i]] == 100) {
                                questEntries[i][0] = questEntries[i][0] + "(\u5df2\u5b8c\u6210)";
                            } else {
                                questEntries[i][0] = questEntries[i][0] + "(\u672a\u5b8c\u6210)";
                            }
                            questEntries[i][1] = Game.questStrings[(quests[i] << 1) + 1];
                        }
                    } else if (questTabNav[0] == 1) {
                        int[] quests = Game.finishedQuests();
                        questEntries = new String[quests.length][2];
                        for (int i = 0; i < quests.length; i++) {
                            questEntries[i][0] = Game.questStrings[quests[i] << 1];
                            questEntries[i][0] = questEntries[i][0] + "(\u5df2\u5b8c\u6210)";
                            questEntries[i][1] = Game.questStrings[(quests[i] << 1) + 1];
                        }
                    }
                    questListNav[0] = 0;
                    questListNav[1] = 0;
                    // initBuf also zeroes cursor and row, so the two assignments above repeat that
                    // reset.
                    initBuf(questListNav, questEntries.length, 4, (byte) -1, (byte) 2, ScreenMetrics.lineHeight);
                } else if (tabResult == -2) {
                    popState();
                    Game.switchScreen((byte) 4);
                    Input.clear();
                    break;
                }
                // Moves through a four-line window over the list. Down advances the cursor, then
                // the window offset buf[8], then the row, and wraps to the top after the last
                // entry. With 6 entries (2 rows, last row 2) presses give cursor 1, 2, 3, then
                // offset 1 and 2 (entries 2 to 5 visible, index 5 selected), and the next press
                // returns all three to 0.
                byte[] nav = questListNav;
                int listResult;
                if (Input.pressed(2)) {
                    if (nav[2] > 0) {
                        if (nav[0] > rowLength(nav) - 2) {
                            if (nav[8] > rowLength(nav) - 2) {
                                nav[8] = 0;
                                nav[1]++;
                                if (cellIndex(nav) >= totalCells(nav)) {
                                    nav[0] = 0;
                                    nav[8] = 0;
                                    nav[1] = 0;
                                }
                            } else if (nav[2] != 1 && cellIndex(nav) < totalCells(nav) - 1) {
                                nav[8]++;
                            } else {
                                nav[0] = 0;
                                nav[8] = 0;
                                nav[1] = 0;
                            }
                        } else if (cellIndex(nav) >= totalCells(nav) - 1) {
                            nav[0] = 0;
                            nav[8] = 0;
                            nav[1] = 0;
                        } else {
                            nav[0]++;
                        }
                        listResult = -5;
                    } else {
                        listResult = -3;
                    }
                } else if (Input.pressed(1)) {
                    // Up mirrors down: the cursor drops to 0 first, then the window offset, then
                    // the row. From the top of 6 entries it wraps to row 0, cursor 3, offset 2,
                    // which is index 5, the last entry.
                    if (nav[2] > 0) {
                        if (nav[0] <= 0) {
                            if (nav[8] <= 0) {
                                nav[1]--;
                                if (nav[1] < 0) {
                                    // With a single row the wrap stays on row 0 with no offset;
                                    // otherwise it goes to the second-to-last row and uses the
                                    // last row's length as the offset.
                                    if (nav[2] == 1) {
                                        nav[1] = (byte) (nav[2] - 1);
                                        nav[0] = (byte) (rowLength(nav) - 1);
                                        nav[8] = 0;
                                    } else {
                                        nav[1] = (byte) (nav[2] - 2);
                                        nav[0] = (byte) (rowLength(nav) - 1);
                                        nav[8] = nav[4];
                                    }
                                } else {
                                    nav[8] = (byte) (rowLength(nav) - 1);
                                }
                            } else {
                                nav[8]--;
                            }
                        } else {
                            nav[0]--;
                        }
                        listResult = -4;
                    } else {
                        listResult = -3;
                    }
                } else if (Input.pressed(20480)) {
                    listResult = -1;
                } else if (Input.pressed(8192) || Input.pressed(32768)) {
                    listResult = -2;
                } else {
                    listResult = -3;
                }
                // A selection on an empty list is ignored.
                if (listResult == -1 && totalCells(questListNav) > 0) {
                    questIndex = cellIndex(questListNav);
                    showingQuest = true;
                }
                return;
            }
            case 9:
                // While a slot or upgrade animation runs, drawFusePanel owns the state and input
                // is ignored.
                if (!upgrading && !slotFilled) {
                    if (pickingCard) {
                        state.update();
                        if (Input.pressed(20480)) {
                            if (state.current() != null) {
                                // Counts copies of this card already placed; the slot takes the
                                // card only if a copy is left. Example: a count of 2 with the card
                                // in two slots gives 0, so the slot stays as it was, but the slot
                                // animation still plays.
                                int remaining = state.current().getCount();
                                short cardId = state.current().getKey();
                                for (int i = 0; i < fuseSlots.length; i++) {
                                    if (fuseSlots[i] == cardId) {
                                        remaining--;
                                    }
                                }
                                if (remaining > 0) {
                                    fuseSlots[fuseNav[0]] = cardId;
                                }
                                slotFilled = true;
                            }
                            pickingCard = false;
                        }
                        if (Input.pressed(8192)) {
                            pickingCard = false;
                        }
                        break;
                    }
                    if (confirmUpgrade) {
                        if (Input.pressed(20480)) {
                            // Only results 0 to 3 level a skill; the upgrade animation starts for
                            // any value.
                            if (fuseResult >= 0 && fuseResult < 4) {
                                Magic.levelUp((byte) fuseResult);
                            }
                            upgrading = true;
                            confirmUpgrade = false;
                        }
                        if (Input.pressed(8192)) {
                            confirmUpgrade = false;
                        }
                        break;
                    }
                    boolean full = true;
                    for (int i = 0; i < fuseSlots.length; i++) {
                        if (fuseSlots[i] == -1) {
                            full = false;
                            break;
                        }
                    }
                    slotsFull = full;
                    if (full) {
                        // Sums the first stat value of the three cards and subtracts 3. A total of
                        // 6 with a first card of value 2 is replaced by 11, giving 8; stats 1, 1,
                        // 1 give 0.
                        fuseResult = 0;
                        for (int i = 0; i < fuseSlots.length; i++) {
                            // Cards are looked up in the reserve table by their key written as a
                            // string.
                            Item card = (Item) player.reserve.get(String.valueOf(fuseSlots[i]));
                            fuseResult += card.getStats()[0];
                        }
                        if (fuseResult == 6) {
                            Item first = (Item) player.reserve.get(String.valueOf(fuseSlots[0]));
                            if (first.getStats()[0] == 2) {
                                fuseResult = 11;
                            }
                        }
                        fuseResult -= 3;
                    }
                    int navResult = pollNav(fuseNav);
                    // the result slot can only be selected once every card slot is filled
                    if (!slotsFull && fuseNav[0] == 3) {
                        pollNav(fuseNav);
                    }
                    // Selecting a card slot opens the card picker for that slot; selecting the
                    // result slot asks for confirmation.
                    if (navResult == -1) {
                        switch (fuseNav[0]) {
                            case 0:
                            case 1:
                            case 2:
                                pickingCard = true;
                                state.open(7, true);
                                break;
                            case 3:
                                confirmUpgrade = true;
                                break;
                            default:
                                break;
                        }
                    } else if (navResult == -2) {
                        popState();
                        pushState(11);
                        Input.clear();
                        break;
                    }
                    navigate(navParams);
                    return;
                }
                break;
            case 10:
                // Priority order: unequip prompt, level notice, quantity picker, action menu,
                // list.
                if (confirmUnequip) {
                    if (Input.pressed(20480)) {
                        // Unlike the 8192 path, accepting the prompt removes the equipped item at
                        // once.
                        Game.hero.unequipItem(state.current());
                        confirmUnequip = false;
                    }
                    if (Input.pressed(8192) || Input.pressed(32768)) {
                        confirmUnequip = false;
                    }
                    break;
                }
                if (levelTooLow) {
                    if (Input.pressed(8192)) {
                        levelTooLow = false;
                    }
                    break;
                }
                if (choosingQuantity) {
                    if (Input.pressed(4)) {
                        if (quantity > 1) {
                            quantity--;
                        } else {
                            quantity = 1;
                        }
                    } else if (Input.pressed(8)) {
                        if (quantity < state.current().getCount()) {
                            quantity++;
                        } else {
                            quantity = state.current().getCount();
                        }
                    } else {
                        if (!Input.pressed(20480)) {
                            if (Input.pressed(8192)) {
                                choosingQuantity = false;
                            }
                            break;
                        }
                        // Same half-price sale as screen 4, but removeItem takes the count out of
                        // the equipment bag.
                        player.removeItem(state.current(), quantity);
                        player.addCoins(quantity * state.current().getPrice() / 2);
                        refreshStats();
                        choosingQuantity = false;
                        state.refresh();
                    }
                } else {
                    if (choosingAction) {
                        if (Input.pressed(1) || Input.pressed(2)) {
                            actionOption = actionOption == 0 ? 1 : 0;
                        }
                        if (Input.pressed(20480)) {
                            switch (actionOption) {
                                case 0:
                                    choosingAction = false;
                                    // A failed equip shows the level notice; the list is refreshed
                                    // either way.
                                    if (!Game.hero.equipItem(state.current())) {
                                        levelTooLow = true;
                                    }
                                    state.refresh();
                                    break;
                                case 1:
                                    choosingAction = false;
                                    choosingQuantity = true;
                                    quantity = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (Input.pressed(8192)) {
                            choosingAction = false;
                        }
                        break;
                    }
                    state.update();
                    Item item = state.current();
                    if (Input.pressed(20480)) {
                        if (state.size() <= 0) {
                            return;
                        }
                        // Equipped items open the unequip prompt instead of the action menu.
                        if (Game.hero.isEquipped(item)) {
                            confirmUnequip = true;
                        } else {
                            choosingAction = true;
                            actionOption = 0;
                        }
                    }
                    navigate(navParams);
                }
                return;
            case 11:
                return;
            case 12:
                if (notEnoughGold) {
                    if (Input.pressed(8192)) {
                        notEnoughGold = false;
                    }
                    break;
                }
                // Amount picker; the upper bound of 999 is fixed and does not depend on gold or
                // stock.
                if (choosingAmount) {
                    if (Input.pressed(4)) {
                        if (buyAmount > 1) {
                            buyAmount--;
                        } else {
                            buyAmount = 1;
                        }
                    } else if (Input.pressed(8)) {
                        if (buyAmount < 999) {
                            buyAmount++;
                        } else {
                            buyAmount = 999;
                        }
                    } else {
                        if (!Input.pressed(20480)) {
                            if (Input.pressed(8192)) {
                                choosingAmount = false;
                            }
                            break;
                        }
                        choosingAmount = false;
                        // Example: 5 at 40 cost 200. With less than that in attrs[11], nothing is
                        // bought and the notice opens.
                        int cost = buyAmount * state.current().getPrice();
                        if (player.attrs[11] < cost) {
                            notEnoughGold = true;
                            break;
                        }
                        // Items are added one at a time, buyAmount times, before the total is
                        // charged as a negative coin change.
                        switch (shopMode) {
                            case 0:
                                for (int i = 0; i < buyAmount; i++) {
                                    player.addItem(state.current());
                                }
                                break;
                            case 1:
                                for (int i = 0; i < buyAmount; i++) {
                                    player.addBuff(state.current());
                                }
                                break;
                            default:
                                break;
                        }
                        player.addCoins(-cost);
                    }
                } else {
                    state.update();
                    if (Input.pressed(20480)) {
                        choosingAmount = true;
                    }
                    // Leaving the shop pops it and returns to Game.returnScreen, not to a menu
                    // tab.
                    if (Input.pressed(8192)) {
                        popState();
                        Game.switchScreen(Game.returnScreen);
                        Input.clear();
                    }
                }
                return;
            case 13:
                // A failed or empty load shows a dialog; the flag drops once it has been answered.
                if (noSaveData) {
                    if (menuResult > 0) {
                        noSaveData = false;
                    }
                    break;
                }
                if (loadFailed) {
                    if (menuResult > 0) {
                        loadFailed = false;
                    }
                    break;
                }
                if (Input.pressed(20480)) {
                    if (Game.saveExists[slotIndex]) {
                        // Records are numbered from 1, so slot 0 loads record 1.
                        if (!Game.loadSlot("wunv_Name", slotIndex + 1)) {
                            loadFailed = true;
                            showDialog("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                        } else {
                            // On success the load screen is popped and four identical effects are
                            // allocated before flushSave.
                            popState();
                            Game.hero.allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
                            Game.hero.allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
                            Game.hero.allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
                            Game.hero.allocEffect(Game.effectSprite, (short) 0, 210, 35, 0, 0, false, (byte) 0, 100);
                            Game.flushSave();
                        }
                    } else {
                        noSaveData = true;
                        showDialog("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
                    }
                    Input.clear();
                    break;
                }
                if (Input.pressed(8192)) {
                    popState();
                    Game.switchScreen((byte) 2);
                    Input.clear();
                    break;
                }
                // Only two slots exist: down selects 1 and up selects 0, and both reset the scroll
                // state used to draw the names.
                if (Input.pressed(2)) {
                    slotIndex = 1;
                    Input.clear();
                    StreamUtil.scrollTick = 0;
                    StreamUtil.scrollPos = 0;
                    break;
                }
                if (Input.pressed(1)) {
                    StreamUtil.scrollTick = 0;
                    StreamUtil.scrollPos = 0;
                    slotIndex = 0;
                    Input.clear();
                }
                return;
            case 23:
                return;
            case 111:
                // Result dialogs are cleared one at a time once answered; a save happens only
                // after the overwrite dialog answers 1 or 3.
                if (saveSucceeded) {
                    if (menuResult > 0) {
                        saveSucceeded = false;
                    }
                    break;
                }
                if (cannotSave) {
                    if (menuResult > 0) {
                        cannotSave = false;
                    }
                    break;
                }
                if (confirmOverwrite) {
                    // Answer 2 cancels, answer 0 keeps waiting.
                    if (menuResult != 1 && menuResult != 3) {
                        if (menuResult == 2) {
                            confirmOverwrite = false;
                        }
                        break;
                    }
                    if (Game.saveSlot("wunv_Name", slotIndex + 1)) {
                        confirmOverwrite = false;
                        saveSucceeded = true;
                        showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                        // Names are reread after both success and failure so the slot labels match
                        // what is stored.
                        reloadSlot(slotIndex + 1);
                    } else {
                        confirmOverwrite = false;
                        saveFailed = true;
                        showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                        reloadSlot(slotIndex + 1);
                    }
                } else {
                    if (saveFailed) {
                        if (menuResult > 0) {
                            saveFailed = false;
                        }
                        break;
                    }
                    if (Input.pressed(2)) {
                        StreamUtil.scrollTick = 0;
                        StreamUtil.scrollPos = 0;
                        slotIndex = 1;
                        Input.clear();
                    }
                    if (Input.pressed(1)) {
                        StreamUtil.scrollTick = 0;
                        StreamUtil.scrollPos = 0;
                        slotIndex = 0;
                        Input.clear();
                    }
                    if (Input.pressed(20480)) {
                        // A non-zero Game.flags[60] blocks saving; otherwise an existing record
                        // asks before being overwritten and an empty one is written at once.
                        if (Game.flags[60] == 0) {
                            if (Game.saveExists[slotIndex]) {
                                confirmOverwrite = true;
                                showDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6", "\u53d6\u6d88", 0);
                            } else if (Game.saveSlot("wunv_Name", slotIndex + 1)) {
                                reloadSlot(slotIndex + 1);
                                saveSucceeded = true;
                                showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                            } else {
                                saveFailed = true;
                                showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                            }
                        } else {
                            cannotSave = true;
                            showDialog("\u5f53\u524d\u65e0\u6cd5\u4fdd\u5b58\u8bb0\u5f55\uff01", "\u786e\u8ba4", null, 0);
                        }
                        Input.clear();
                        break;
                    }
                    // Back pops the save screen and returns to Game.returnScreen.
                    if (Input.pressed(8192) || Input.pressed(32768)) {
                        popState();
                        Game.switchScreen(Game.returnScreen);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws from the bottom of the stack up, so lower screens stay visible under the ones pushed
     * over them.
     */
    public static void drawCurrent(Graphics g) {
        for (int i = 0; i <= navTop; i++) {
            int id = navBuf[i];
            switch (id) {
                case 3:
                    drawMainMenu(g);
                    break;
                case 4: {
                    Game.drawBackground(g);
                    SpriteUtil.drawPart(g, 0, 1, -1);
                    if (state.size() > 0) {
                        for (int row = 0; row < state.visibleCount(); row++) {
                            // The highlighted row uses the selected colour and style 1; its
                            // info[2] value is drawn in the same row block, three rows further
                            // down.
                            if (row == state.selectedIndex()) {
                                SpriteUtil.drawLabel(g, state.get(state.firstVisible() + row).getName(), 0, row + 2,
                                        15335567, -1, 1);
                                SpriteUtil.drawText(g, 0, row + 5, -1, -1, 15335567,
                                        String.valueOf(state.get(state.firstVisible() + row).info[2]), -1);
                            } else {
                                SpriteUtil.drawLabel(g, state.get(state.firstVisible() + row).getName(), 0, row + 2,
                                        4725504, -1, 0);
                                SpriteUtil.drawText(g, 0, row + 5, -1, -1, 4725504,
                                        String.valueOf(state.get(state.firstVisible() + row).info[2]), -1);
                            }
                        }
                        SpriteUtil.drawLabel(g, state.current().getDescription(), 0, 8, 6961408, 16777215, 0);
                    }
                    if (choosingAction) {
                        // Draws parts 0 to 5 of the action menu, leaving out part 3 when option 0
                        // is chosen and part 2 when option 1 is chosen.
                        for (int part = 0; part <= 5; part++) {
                            if ((actionOption != 0 || part != 3) && (actionOption != 1 || part != 2)) {
                                SpriteUtil.drawPart(g, 8, part, -1);
                            }
                        }
                    }
                    if (choosingQuantity) {
                        for (int part = 0; part <= 6; part++) {
                            if (part == 6) {
                                SpriteUtil.drawText(g, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
                            } else {
                                SpriteUtil.drawPart(g, 9, part, -1);
                            }
                        }
                        clickRect = SpriteUtil.getRect(9, 7);
                        // Shows the same half-price total that the sale in update pays out.
                        SpriteUtil.drawValue(g, String.valueOf(quantity * state.current().getPrice() / 2), clickRect, 1);
                    }
                    if (cannotUse) {
                        StreamUtil.drawMessage(g, cannotUseText, null, "\u8fd4\u56de", 0, 16777215);
                    }
                    // statTexts[5] is the cached attrs[11]; it updates only when refreshStats
                    // runs.
                    clickRect = SpriteUtil.getRect(0, 9);
                    SpriteUtil.drawValue(g, statTexts[5], clickRect, 1);
                    break;
                }
                case 5:
                    drawEquipPanel(g);
                    break;
                case 6:
                    drawItemList(g);
                    break;
                case 7:
                    drawSkillPanel(g);
                    break;
                case 8:
                    drawQuestList(g);
                    break;
                case 9:
                    drawFusePanel(g);
                    break;
                case 10: {
                    Game.drawBackground(g);
                    SpriteUtil.drawPart(g, 1, 1, -1);
                    if (state.size() > 0) {
                        for (int row = 0; row < state.visibleCount(); row++) {
                            String label = state.get(state.firstVisible() + row).getName();
                            // Equipped entries get a suffix on their name; update uses the same
                            // isEquipped check to open the unequip prompt.
                            if (Game.hero.isEquipped(state.get(state.firstVisible() + row))) {
                                label = label + "\uff08\u5df2\u88c5\u5907\uff09";
                            }
                            if (row == state.selectedIndex()) {
                                SpriteUtil.drawLabel(g, label, 1, row + 2, 15335567, -1, 1);
                                SpriteUtil.drawText(g, 1, row + 5, -1, -1, 15335567,
                                        String.valueOf(state.get(state.firstVisible() + row).info[2]), -1);
                            } else {
                                SpriteUtil.drawLabel(g, label, 1, row + 2, 4725504, -1, 0);
                                SpriteUtil.drawText(g, 1, row + 5, -1, -1, 4725504,
                                        String.valueOf(state.get(state.firstVisible() + row).info[2]), -1);
                            }
                        }
                        SpriteUtil.drawLabel(g, state.current().getDescription(), 1, 8, 6961408, 16777215, 0);
                    }
                    if (confirmUnequip) {
                        StreamUtil.drawMessage(g, unequipText, "\u662f", "\u5426", 0, 16777215);
                    }
                    if (levelTooLow) {
                        StreamUtil.drawMessage(g, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null,
                                "\u8fd4\u56de", 0, 16777215);
                    }
                    if (choosingAction) {
                        for (int part = 0; part <= 5; part++) {
                            if ((actionOption != 0 || part != 3) && (actionOption != 1 || part != 2)) {
                                SpriteUtil.drawPart(g, 8, part, -1);
                            }
                        }
                    }
                    if (choosingQuantity) {
                        for (int part = 0; part <= 6; part++) {
                            if (part == 6) {
                                SpriteUtil.drawText(g, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
                            } else {
                                SpriteUtil.drawPart(g, 9, part, -1);
                            }
                        }
                        clickRect = SpriteUtil.getRect(9, 7);
                        SpriteUtil.drawValue(g, String.valueOf(quantity * state.current().getPrice() / 2), clickRect, 1);
                    }
                    clickRect = SpriteUtil.getRect(1, 9);
                    SpriteUtil.drawValue(g, statTexts[5], clickRect, 1);
                    break;
                }
                case 12:
                    drawShopList(g);
                    break;
                case 13:
                    drawLoadSlots(g);
                    break;
                case 14:
                    Game.drawBackground(g);
                    // The part frame follows Game.currentPage.
                    SpriteUtil.drawPart(g, 11, 1, Game.currentPage);
                    break;
                case 111:
                    drawSaveSlots(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the id is already on the stack, everything above it is dropped and it becomes the top;
     * otherwise it is pushed. Example: with [3, 5] on the stack, pushing 3 leaves [3]. Either way
     * the screen's setup below runs again.
     */
    public static void pushState(int screenId) {
        boolean found = false;
        int i = 0;
        while (i <= navTop) {
            if (navBuf[i] != screenId) {
                i++;
                continue;
            }
            found = true;
            navTop = i;
            screen = navBuf[navTop];
            if (navTop > 0) {
                prevScreen = navBuf[navTop - 1];
            } else {
                prevScreen = -1;
            }
            break;
        }
        // A new id records the old top as prevScreen before taking its place.
        if (!found) {
            prevScreen = screen;
            screen = screenId;
            navTop++;
            navBuf[navTop] = screen;
        }
        switch (screen) {
            case 0:
                return;
            case 1:
                StreamUtil.open(Game.menuResource);
                return;
            case 2:
                return;
            case 3:
                resetToMain();
                return;
            case 4:
                // Clearing sub-states here means every visit starts at the plain list.
                choosingAction = false;
                choosingQuantity = false;
                state.open(5, true);
                return;
            case 5:
                clearStats();
                choosingEquip = false;
                levelTooLow = false;
                resetToMain();
                // Mode 0 is the slot list; choosingEquip stays false until a slot is picked.
                state.open(0, true);
                return;
            case 6:
                state.open(8, true);
                return;
            case 7:
                player = Game.hero;
                setCursor(skillNav, 4, 1);
                return;
            case 8: {
                // Starts on tab 0 and builds the open-quest list exactly as a tab change in update
                // does.
                setCursor(questTabNav, 2, 0);
                int[] quests = Game.openQuests();
                questEntries = new String[quests.length][2];
                for (int q = 0; q < quests.length; q++) {
                    questEntries[q][0] = Game.questStrings[quests[q] << 1];
                    if (Game.questStates[quests[q]] == 99) {
                        questEntries[q][0] = questEntries[q][0] + "(\u672a\u63d0\u4ea4)";
                    } else if (Game.questStates[quests[q]] == 100) {
                        questEntries[q][0] = questEntries[q][0] + "(\u5df2\u5b8c\u6210)";
                    } else {
                        questEntries[q][0] = questEntries[q][0] + "(\u672a\u5b8c\u6210)";
                    }
                    questEntries[q][1] = Game.questStrings[(quests[q] << 1) + 1];
                }
                initBuf(questListNav, questEntries.length, 4, (byte) -1, (byte) 2, ScreenMetrics.lineHeight);
                showingQuest = false;
                return;
            }
            case 9:
                // Resets the whole fuse state: cursor at slot 0, all slots empty, no animation
                // pending.
                setCursor(fuseNav, 4, 1);
                pickingCard = false;
                confirmUpgrade = false;
                slotsFull = false;
                upgrading = false;
                skillUpgraded = false;
                slotFilled = false;
                for (int slot = 0; slot < fuseSlots.length; slot++) {
                    fuseSlots[slot] = -1;
                }
                return;
            case 10:
                confirmUnequip = false;
                levelTooLow = false;
                choosingAction = false;
                choosingQuantity = false;
                state.open(6, true);
                return;
            case 11:
                player = Game.hero;
                return;
            case 12:
                switch (shopMode) {
                    case 0:
                        state.open(9, true);
                        return;
                    case 1:
                        state.open(10, true);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                noSaveData = false;
                loadFailed = false;
                slotIndex = 0;
                // The archive is reset before the names are read, so recordNames matches the
                // stored records.
                Game.resetArchive();
                recordNames = Game.slotNames();
                break;
            case 23:
                setCursor(cardNav, 4, 1);
                return;
            case 111:
                slotIndex = 0;
                confirmOverwrite = false;
                saveFailed = false;
                cannotSave = false;
                saveSucceeded = false;
                // Both records are selected in turn, record 2 last, so recordNames is read after
                // each.
                reloadSlot(1);
                reloadSlot(2);
                return;
            default:
                break;
        }
    }

    /**
     * The stack pointer never goes below -1; an empty stack sets screen to -1.
     */
    public static void popState() {
        navTop--;
        if (navTop >= 0) {
            screen = navBuf[navTop];
            if (navTop > 0) {
                prevScreen = navBuf[navTop - 1];
                return;
            }
            prevScreen = -1;
            return;
        }
        screen = -1;
        if (navTop < -1) {
            navTop = -1;
        }
    }

    /**
     * portraitFrame is the scratch buffer selectFrame fills. The sprite is centred horizontally in
     * rect, 8 pixels above its bottom edge.
     */
    private static void drawPortrait(Graphics g, short[] rect) {
        // props[6] indexes Game.spriteSets to pick the hero's animation.
        short animId = player.props[6];
        short[] frame = portraitFrame;
        Animation anim = Game.spriteSets[animId];
        anim.selectFrame((short) 2, frame);
        anim.drawFrame(g, 2, frame[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false);
    }

    private static void drawBoxAt(Graphics g, short[] rect, int color) {
        fillPanel(g, rect[0], rect[1], rect[2], rect[3], color);
    }

    /**
     * drawRect outlines cover width + 1 by height + 1 pixels in MIDP, so the fill adds 1 to cover
     * the same area. The previous colour is restored afterwards.
     */
    public static final void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width + 1, height + 1);
        g.setColor(oldColor);
    }

    public static final void strokePanel(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, width, height);
        g.setColor(oldColor);
    }

    /**
     * Rows 3 to 11 of part 15 each show one cached stat string in style 2, and row 12 shows the
     * gold text in style 1.
     */
    private static void drawMainMenu(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 15, 1, -1);
        drawPortrait(g, SpriteUtil.getRect(15, 2));
        for (int row = 3; row <= 11; row++) {
            clickRect = SpriteUtil.getRect(15, row);
            String statText = null;
            switch (row) {
                case 3:
                    statText = statTexts[6];
                    break;
                case 4:
                    statText = statTexts[8];
                    break;
                case 5:
                    statText = statTexts[9];
                    break;
                case 6:
                    statText = statTexts[0];
                    break;
                case 7:
                    statText = statTexts[1];
                    break;
                case 8:
                    statText = statTexts[4];
                    break;
                case 9:
                    statText = statTexts[7];
                    break;
                case 10:
                    statText = statTexts[3];
                    break;
                case 11:
                    statText = statTexts[12];
                    break;
                default:
                    break;
            }
            SpriteUtil.drawValue(g, statText, clickRect, 2);
        }
        clickRect = SpriteUtil.getRect(15, 12);
        SpriteUtil.drawValue(g, statTexts[5], clickRect, 1);
    }

    /**
     * Used whenever no item is highlighted, so the equip panel shows +0 in the neutral style.
     */
    private static void clearStats() {
        for (int i = 0; i < itemBonus.length; i++) {
            itemBonus[i] = 0;
            equipDelta[i] = 0;
        }
    }

    /**
     * Rebinds to Game.hero before refreshing, so the cache never reads a stale player.
     */
    private static void resetToMain() {
        player = Game.hero;
        refreshStats();
    }

    /**
     * Decodes keys the same way as pollNav, except that 20480 is never reported and back is
     * checked only when the last axis test fails. Only a move along the axis (-7 or -6) switches
     * tabs; back (-2) pops and calls Game.switchScreen(4). Every tab is read from navParams
     * whichever buffer is passed.
     */
    private static void navigate(byte[] buf) {
        int result = -3;
        if ((buf[2] == 0 && Input.pressed(4)) || (buf[2] == 1 && Input.pressed(1))) {
            buf[0] = (byte) (buf[0] - 1);
            buf[0] = buf[0] < 0 ? (byte) (buf[1] - 1) : buf[0];
            if (buf[2] == 0) {
                result = -7;
            }
            if (buf[2] == 1) {
                result = -4;
            }
        }
        if ((buf[2] == 0 && Input.pressed(8)) || (buf[2] == 1 && Input.pressed(2))) {
            buf[0] = (byte) (buf[0] + 1);
            buf[0] = buf[0] > buf[1] - 1 ? (byte) 0 : buf[0];
            if (buf[2] == 0) {
                result = -6;
            }
            if (buf[2] == 1) {
                result = -5;
            }
        }
        if ((buf[2] == 0 && Input.pressed(1)) || (buf[2] == 1 && Input.pressed(4))) {
            if (buf[2] == 0) {
                result = -4;
            }
            if (buf[2] == 1) {
                result = -7;
            }
        }
        if ((buf[2] == 0 && Input.pressed(2)) || (buf[2] == 1 && Input.pressed(8))) {
            if (buf[2] == 0) {
                result = -5;
            }
            if (buf[2] == 1) {
                result = -6;
            }
        } else if (Input.pressed(8192) || Input.pressed(32768)) {
            result = -2;
        }
        menuSelection = navParams[0];
        if (result != -7 && result != -6) {
            if (result == -2) {
                popState();
                Game.switchScreen((byte) 4);
                Input.clear();
                navParams[0] = 0;
            }
            return;
        }
        // Each tab pops the current screen before pushing, so tabs replace one another. Tab 0 is
        // screen 3, then 5, 4, 10 and 7; tab 5 leaves to Game.switchScreen(7) and is the only one
        // that sets inSystemMenu.
        switch (menuSelection) {
            case 0:
                popState();
                pushState(3);
                Game.inSystemMenu = false;
                break;
            case 1:
                popState();
                pushState(5);
                Game.inSystemMenu = false;
                break;
            case 2:
                popState();
                pushState(4);
                Game.inSystemMenu = false;
                break;
            case 3:
                popState();
                pushState(10);
                Game.inSystemMenu = false;
                break;
            case 4:
                popState();
                pushState(7);
                Game.inSystemMenu = false;
                break;
            case 5:
                popState();
                Game.switchScreen((byte) 7);
                Game.inSystemMenu = true;
                break;
            default:
                break;
        }
        // Cleared so the newly pushed screen does not read the same press in its first update.
        Input.clear();
    }

    private static final void drawEquipPanel(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 16, 1, -1);
        drawPortrait(g, SpriteUtil.getRect(16, 13));
        clickRect = SpriteUtil.getRect(16, 14);
        SpriteUtil.drawValue(g, statTexts[6], clickRect, 1);
        clickRect = SpriteUtil.getRect(16, 8);
        SpriteUtil.drawValue(g, statTexts[5], clickRect, 1);
        // Rows 2 to 7 show bonus entries 2, 4, 5, 6, 9 and 0. The text is the signed value from
        // itemBonus, with zero drawn as +0. The draw style follows the sign of equipDelta: 3 when
        // positive, 1 when negative, 2 when zero.
        for (int i = 2; i <= 7; i++) {
            clickRect = SpriteUtil.getRect(16, i);
            String label = null;
            int attr = -1;
            switch (i) {
                case 2:
                    label = "";
                    attr = 2;
                    break;
                case 3:
                    label = "";
                    attr = 4;
                    break;
                case 4:
                    label = "";
                    attr = 5;
                    break;
                case 5:
                    label = "";
                    attr = 6;
                    break;
                case 6:
                    label = "";
                    attr = 9;
                    break;
                case 7:
                    label = "";
                    attr = 0;
                    break;
                default:
                    break;
            }
            if (attr != -1) {
                String value;
                if (itemBonus[attr] > 0) {
                    value = label + "+" + itemBonus[attr];
                } else if (itemBonus[attr] < 0) {
                    value = label + itemBonus[attr];
                } else {
                    value = "+0";
                }
                if (equipDelta[attr] > 0) {
                    SpriteUtil.drawValue(g, value, clickRect, 3);
                } else if (equipDelta[attr] < 0) {
                    SpriteUtil.drawValue(g, value, clickRect, 1);
                } else {
                    SpriteUtil.drawValue(g, value, clickRect, 2);
                }
            }
        }
        // The item list for the chosen slot is drawn over the panel; the first row at the top of
        // the list gets the equipped suffix and a null row is drawn with the back label.
        if (choosingEquip) {
            SpriteUtil.drawPart(g, 12, 1, -1);
            Item hover = null;
            for (int j = 0; j < state.visibleCount(); j++) {
                hover = state.get(j + state.firstVisible());
                String label = "\u8fd4\u56de";
                if (hover != null) {
                    label = hover.getName();
                    if (j == 0 && state.firstVisible() == 0) {
                        label = label + "(\u5df2\u88c5\u5907)";
                    }
                }
                if (j == state.selectedIndex()) {
                    SpriteUtil.drawText(g, 12, j + 2, -1, -1, 15335567, label, -1);
                } else {
                    SpriteUtil.drawText(g, 12, j + 2, -1, -1, 4725504, label, -1);
                }
            }
            hover = state.current();
            if (hover != null) {
                SpriteUtil.drawLabel(g, hover.getDescription(), 12, 6, 6961408, 16777215, 0);
            }
        }
        // The notice and the item list both return early, so the slot list is drawn only in the
        // plain state.
        if (levelTooLow) {
            StreamUtil.drawMessage(g, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 0,
                    16777215);
            return;
        }
        if (choosingEquip) {
            return;
        }
        // Empty slots have null items and use the placeholder label.
        for (int i = 0; i < state.visibleCount(); i++) {
            Item view = state.get(i + state.firstVisible());
            String label = "\u672a\u88c5\u5907";
            if (view != null) {
                label = view.getName();
            }
            if (i == state.selectedIndex()) {
                SpriteUtil.drawLabel(g, label, 16, i + 9, 15335567, -1, 1);
                if (view != null) {
                    SpriteUtil.drawLabel(g, view.getDescription(), 16, 15, 6961408, 16777215, 0);
                }
            } else {
                SpriteUtil.drawLabel(g, label, 16, i + 9, 4725504, -1, 0);
            }
        }
    }

    private static void drawItemList(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 2, 1, -1);
        if (state.size() > 0) {
            for (int i = 0; i < state.visibleCount(); i++) {
                Item item = state.get(state.firstVisible() + i);
                // Null entries are drawn with a placeholder name.
                String label = item == null ? "\uff1f\uff1f\uff1f\uff1f\uff1f" : item.getName();
                if (i == state.selectedIndex()) {
                    SpriteUtil.drawText(g, 2, i + 2, -1, -1, 15335567, label, -1);
                    SpriteUtil.drawText(g, 2, i + 5, -1, -1, 15335567,
                            String.valueOf(state.get(state.firstVisible() + i).info[2]), -1);
                } else {
                    SpriteUtil.drawText(g, 2, i + 2, -1, -1, 4725504, label, -1);
                    SpriteUtil.drawText(g, 2, i + 5, -1, -1, 4725504,
                            String.valueOf(state.get(state.firstVisible() + i).info[2]), -1);
                }
            }
            Item view = state.current();
            if (view != null) {
                SpriteUtil.drawLabel(g, state.current().getDescription(), 2, 8, 6961408, 16777215, 0);
            }
        }
    }

    private static void drawSkillPanel(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 18, 1, -1);
        // Rows 2 to 5 show skills 0 to 3; the highlighted one also shows its description in row
        // 13.
        for (int i = 2; i < 6; i++) {
            if (skillNav[0] == i - 2) {
                SpriteUtil.drawLabel(g, Magic.getName(i - 2), 18, i, 15335567, -1, 1);
                SpriteUtil.drawLabel(g, Magic.getDescription(skillNav[0]), 18, 13, 6961408, 16777215, 0);
            } else {
                SpriteUtil.drawLabel(g, Magic.getName(i - 2), 18, i, 4725504, -1, 0);
            }
        }
        clickRect = SpriteUtil.getRect(18, 6);
        // Row 6 shows the free skill points in attrs[27] and row 7 the gold in attrs[11], both
        // read live rather than from statTexts.
        SpriteUtil.drawValue(g, String.valueOf(player.attrs[27]), clickRect, 1);
        clickRect = SpriteUtil.getRect(18, 7);
        SpriteUtil.drawValue(g, String.valueOf(player.attrs[11]), clickRect, 1);
        for (int i = 0; i < 4; i++) {
            int progress = player.attrs[i + 54];
            int needed;
            // When no requirement is set, both numbers of the pair are shown as skillValueAt(i, 3,
            // 11).
            if ((needed = Magic.getParam(i, 11)) == 0) {
                progress = needed = Magic.skillValueAt(i, 3, 11);
            }
            String text = new StringBuffer().append(progress).append("/").append(needed).toString();
            clickRect = SpriteUtil.getRect(18, i + 8);
            SpriteUtil.drawValue(g, text, clickRect, 2);
        }
    }

    /**
     * Besides drawing, this method advances the fuse animations and applies their results, so it
     * must run each frame for the fuse screen to move on.
     */
    private static final void drawFusePanel(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 17, 1, -1);
        if (slotsFull) {
            SpriteUtil.drawIcon(g, 1504 + fuseResult, SpriteUtil.getRect(17, 9));
        }
        if (fuseNav[0] != 3) {
            SpriteUtil.drawPart(g, 17, 2 + fuseNav[0], -1);
        } else {
            SpriteUtil.drawIcon(g, 1500 + fuseResult, SpriteUtil.getRect(17, 9));
        }
        if (upgrading) {
            SpriteUtil.drawPart(g, 17, 5, -1);
            // When the upgrade animation ends, one copy of each slotted card is consumed and the
            // slots are emptied. The screen is then replaced by the skill screen with its cursor
            // set to fuseResult.
            if (SpriteUtil.isPartDone(17, 5)) {
                for (int k = 0; k < fuseSlots.length; k++) {
                    player.consumeItem(fuseSlots[k], 1);
                    fuseSlots[k] = -1;
                }
                slotsFull = false;
                fuseNav[0] = 0;
                lastTab = 0;
                upgrading = false;
                popState();
                pushState(7);
                skillNav[0] = (byte) fuseResult;
                return;
            }
        }
        for (int i = 0; i < fuseSlots.length; i++) {
            if (fuseSlots[i] != -1) {
                // The slot being animated is left out until its animation ends.
                if (!upgrading && (!slotFilled || i != fuseNav[0])) {
                    SpriteUtil.drawPart(g, 17, i + 10, -1);
                }
                String value = String.valueOf(fuseSlots[i]);
                Item view = (Item) player.reserve.get(value);
                if (i == fuseNav[0]) {
                    SpriteUtil.drawLabelAt(g, view.getName(), 17, i + 6, Graphics.HCENTER | Graphics.TOP, 15335567, -1, 0);
                } else {
                    SpriteUtil.drawLabelAt(g, view.getName(), 17, i + 6, Graphics.HCENTER | Graphics.TOP, 4725504, -1, 0);
                }
            }
        }
        if (fuseNav[0] != 3) {
            SpriteUtil.drawPart(g, 17, 16 + fuseNav[0], -1);
        }
        // When the slot animation ends the cursor jumps to the first empty slot, or to 3, the
        // result slot, when all three are filled.
        if (slotFilled) {
            SpriteUtil.drawPart(g, 17, 13 + fuseNav[0], -1);
            if (SpriteUtil.isPartDone(17, 13 + fuseNav[0])) {
                slotFilled = false;
                for (int j = 0; j < fuseSlots.length; j++) {
                    if (fuseSlots[j] == -1) {
                        fuseNav[0] = (byte) j;
                        return;
                    }
                }
                fuseNav[0] = (byte) fuseSlots.length;
            }
        }
        if (confirmUpgrade) {
            StreamUtil.drawMessage(g, "\u786e\u5b9a\u5347\u7ea7\u6280\u80fd\u5417\uff1f", "\u786e\u5b9a", "\u8fd4\u56de", 0,
                    16777215);
            return;
        }
        if (pickingCard) {
            SpriteUtil.drawPart(g, 19, 1, -1);
            Item chosen = null;
            for (int i = 0; i < state.visibleCount(); i++) {
                chosen = state.get(i + state.firstVisible());
                String label = "\u8fd4\u56de";
                String count = "";
                if (chosen != null) {
                    label = chosen.getName();
                    count = String.valueOf(chosen.getCount());
                }
                if (i == state.selectedIndex()) {
                    SpriteUtil.drawText(g, 19, i + 2, -1, -1, 15335567, label, -1);
                    SpriteUtil.drawText(g, 19, i + 6, -1, -1, 15335567, count, -1);
                } else {
                    SpriteUtil.drawText(g, 19, i + 2, -1, -1, 4725504, label, -1);
                    SpriteUtil.drawText(g, 19, i + 6, -1, -1, 4725504, count, -1);
                }
            }
            chosen = state.current();
            if (chosen != null) {
                SpriteUtil.drawLabel(g, chosen.getDescription(), 19, 10, 6961408, 16777215, 0);
            }
            return;
        }
    }

    private static final void drawQuestList(Graphics g) {
        Game.drawBackground(g);
        // The tab cursor selects the frame of the header part.
        SpriteUtil.drawPart(g, 13, 1, questTabNav[0]);
        if (showingQuest) {
            SpriteUtil.drawPart(g, 13, 17, -1);
            SpriteUtil.drawLabel(g, questEntries[questIndex][1], 13, 18, 6961408, 16777215, 0);
            SpriteUtil.drawText(g, 13, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
            return;
        }
        // Draws rowLength entries starting at cellOffset; the entry equal to cellIndex gets the
        // highlight part and the selected colour.
        for (int i = 0; i < rowLength(questListNav); i++) {
            if (cellOffset(questListNav) + i == cellIndex(questListNav)) {
                SpriteUtil.drawPart(g, 13, i + 6, -1);
                SpriteUtil.drawLabel(g, questEntries[cellOffset(questListNav) + i][0], 13, i + 11, 15335567, -1, 1);
            } else {
                SpriteUtil.drawText(g, 13, i + 11, -1, -1, 4725504, questEntries[cellOffset(questListNav) + i][0], -1);
            }
        }
        SpriteUtil.drawText(g, 13, 4, -1, -1, 4725504, "\u67e5\u770b", -1);
        SpriteUtil.drawText(g, 13, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
    }

    public static void setTab(byte idx) {
        curTab = idx;
    }

    public static byte getTab() {
        return curTab;
    }

    public static void setSubTab(byte idx) {
        shopMode = idx;
    }

    private static void drawShopList(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 3, 1, -1);
        if (state.size() > 0) {
            for (int i = 0; i < state.visibleCount(); i++) {
                if (i == state.selectedIndex()) {
                    SpriteUtil.drawText(g, 3, i + 2, -1, -1, 15335567, state.get(state.firstVisible() + i).getName(), -1);
                    SpriteUtil.drawText(g, 3, i + 6, -1, -1, 15335567,
                            String.valueOf(state.get(state.firstVisible() + i).getPrice()), -1);
                } else {
                    SpriteUtil.drawText(g, 3, i + 2, -1, -1, 4725504, state.get(state.firstVisible() + i).getName(), -1);
                    SpriteUtil.drawText(g, 3, i + 6, -1, -1, 4725504,
                            String.valueOf(state.get(state.firstVisible() + i).getPrice()), -1);
                }
            }
            SpriteUtil.drawLabel(g, state.current().getDescription(), 3, 10, 6961408, 16777215, 0);
        }
        clickRect = SpriteUtil.getRect(3, 12);
        SpriteUtil.drawValue(g, String.valueOf(player.attrs[11]), clickRect, 1);
        if (choosingAmount) {
            for (int part = 0; part <= 6; part++) {
                if (part == 6) {
                    SpriteUtil.drawText(g, 9, 6, -1, -1, 0, String.valueOf(buyAmount), -1);
                } else {
                    SpriteUtil.drawPart(g, 9, part, -1);
                }
            }
            clickRect = SpriteUtil.getRect(9, 7);
            // Total cost is price times amount, the same sum update checks against attrs[11].
            SpriteUtil.drawValue(g, String.valueOf(state.current().getPrice() * buyAmount), clickRect, 1);
        }
        if (notEnoughGold) {
            StreamUtil.drawMessage(g, notEnoughGoldText, null, "\u8fd4\u56de", 0, 16777215);
        }
    }

    private static void drawLoadSlots(Graphics g) {
        // Screen 13 as the game's current screen clears the whole display to black instead of
        // drawing the background.
        if (Game.screenId != 13) {
            Game.drawBackground(g);
        } else {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
        g.setColor(592136);
        g.fillRect(34, 58, 172, 204);
        SpriteUtil.drawPart(g, 6, 1, -1);
        SpriteUtil.drawPart(g, 6, 7, -1);
        SpriteUtil.drawPart(g, 6, 8, -1);
        clickRect = SpriteUtil.getRect(6, 2);
        // Centres the title: x + (width - text width) >> 1, because shift binds looser than minus;
        // a width of 100 and text of 48 give an offset of 26.
        StreamUtil.drawOutlined(g, "\u8bfb\u53d6\u8bb0\u5f55",
                clickRect[0] + (clickRect[2] - g.getFont().stringWidth("\u8bfb\u53d6\u8bb0\u5f55") >> 1),
                clickRect[1] + (clickRect[3] - ScreenMetrics.lineHeight) / 2, Graphics.LEFT | Graphics.TOP, 16777215, 0);
        // Both slots get a frame; only the selected one gets the filled box and a red-highlighted
        // name.
        for (int i = 0; i <= 1; i++) {
            clickRect = SpriteUtil.getRect(6, i + 3);
            if (i == slotIndex) {
                drawBoxAt(g, clickRect, 1341075);
            }
            drawFrame(g, clickRect);
            clickRect = SpriteUtil.getRect(6, i + 5);
            g.setColor(16777215);
            if (i == slotIndex) {
                g.setColor(16711680);
                StreamUtil.drawInRect(g, recordNames[i], new short[]{(short) (clickRect[0] - 3), (short) (clickRect[1] - 3),
                        clickRect[2], clickRect[3]}, Graphics.HCENTER | Graphics.TOP, 16777215, 16711680);
            } else {
                StreamUtil.drawWrappedColored(g, recordNames[i], 0, clickRect[0] - 3, clickRect[1] - 3, clickRect[2],
                        clickRect[3], Graphics.HCENTER | Graphics.TOP, 6961408, 16777215);
            }
        }
    }

    /**
     * Loads the image only once; later calls keep the first image.
     */
    public static void loadExpIcon() {
        if (expIcon == null) {
            expIcon = StreamUtil.loadImage("exp");
        }
    }

    /**
     * Each bar clips an image or fill to the filled share of its rectangle: value * width * 10 /
     * max / 10. Example: 30 of 120 on an 80-pixel bar gives 24000 / 120 = 200, then 20 pixels.
     */
    public static void drawStatusBars(Graphics g) {
        SpriteUtil.drawPart(g, 10, 3, -1);
        Game.hero.drawMagic(g);
        short barX = (clickRect = SpriteUtil.getRect(10, 11))[0];
        short barY = clickRect[1];
        short barW = clickRect[2];
        short barH = clickRect[3];
        int filled = Game.hero.attrs[4] * barW * 10 / Game.hero.attrs[5] / 10;
        g.setColor(65280);
        g.setClip(barX, barY, filled, barH);
        g.drawImage(Game.hpImage, barX, barY, Graphics.LEFT | Graphics.TOP);
        short rageBarX = (clickRect = SpriteUtil.getRect(10, 1))[0];
        short rageBarY = clickRect[1];
        short rageBarW = clickRect[2];
        short rageBarH = clickRect[3];
        // this gauge fills from the bottom up
        int rageFilled = Game.hero.attrs[44] * rageBarH * 10 / Game.hero.attrs[45] / 10;
        g.setColor(16711680);
        // A full gauge switches to the second colour on every third tick, making it flash.
        if (Game.hero.attrs[44] == Game.hero.attrs[45] && Game.tickCount % 3 == 0) {
            g.setColor(16724889);
        }
        // The clip starts rageFilled pixels above the bottom edge.
        g.setClip(rageBarX, rageBarY + rageBarH - rageFilled, rageBarW, rageFilled);
        g.fillRect(rageBarX, rageBarY + rageBarH - rageFilled, rageBarW, rageFilled);
        // The clip is reset before the next parts so they are not cut to the gauge.
        g.setClip(0, 0, 240, 320);
        SpriteUtil.drawPart(g, 10, 2, -1);
        // Exactly 100 shows part 15; 40 or more shows part 14; lower values show neither.
        if (Game.hero.attrs[44] == 100) {
            SpriteUtil.drawPart(g, 10, 15, -1);
        } else if (Game.hero.attrs[44] >= 40) {
            SpriteUtil.drawPart(g, 10, 14, -1);
        }
        short manaBarX = (clickRect = SpriteUtil.getRect(10, 12))[0];
        short manaBarY = clickRect[1];
        short manaBarW = clickRect[2];
        short manaBarH = clickRect[3];
        int manaFilled = Game.hero.attrs[6] * manaBarW * 10 / Game.hero.attrs[7] / 10;
        g.setColor(255);
        g.setClip(manaBarX, manaBarY, manaFilled, manaBarH);
        g.drawImage(Game.mpImage, manaBarX, manaBarY, Graphics.LEFT | Graphics.TOP);
        short expBarX = (clickRect = SpriteUtil.getRect(10, 13))[0];
        short expBarY = clickRect[1];
        short expBarW = clickRect[2];
        short expBarH = clickRect[3];
        int expFilled = Game.hero.attrs[10] * expBarW * 10 / Game.hero.attrs[26] / 10;
        g.setColor(16776960);
        g.setClip(expBarX, expBarY, expFilled, expBarH);
        g.drawImage(Game.xpImage, expBarX, expBarY, Graphics.LEFT | Graphics.TOP);
        // The clip is reset after the three image bars so the final value and parts draw in full.
        g.setClip(0, 0, 240, 320);
        clickRect = SpriteUtil.getRect(10, 8);
        SpriteUtil.drawValue(g, String.valueOf(Game.hero.attrs[0]), clickRect, 1);
        SpriteUtil.drawPart(g, 10, 9, -1);
        SpriteUtil.drawPart(g, 10, 10, -1);
    }

    /**
     * Each listed key code swaps one soft-key frame: two of them change the left key and two the
     * right; any other code draws frames 0 and 1.
     */
    public static final void drawSoftKeys(Graphics g, int keyCode) {
        int leftFrame = 0;
        int rightFrame = 1;
        if (keyCode == 131584) {
            leftFrame = 8;
        } else if (keyCode == 131585) {
            leftFrame = 5;
        } else if (keyCode == 131587) {
            rightFrame = 10;
        } else if (keyCode == 131586) {
            rightFrame = 12;
        }
        SpriteUtil.drawPart(g, 5, leftFrame, -1);
        SpriteUtil.drawPart(g, 5, rightFrame, -1);
    }

    /**
     * Selects save slot record and rereads recordNames.
     */
    private static void reloadSlot(int record) {
        Game.selectSlot(record);
        recordNames = Game.slotNames();
    }

    /**
     * Draws both slots with a fill and four nested outlines; the selected one gets drawFrame and a
     * static name, the others use the scrolling text draw.
     */
    private static void drawSaveSlots(Graphics g) {
        Game.drawBackground(g);
        SpriteUtil.drawPart(g, 6, 1, -1);
        SpriteUtil.drawPart(g, 6, 7, -1);
        SpriteUtil.drawPart(g, 6, 8, -1);
        clickRect = SpriteUtil.getRect(6, 2);
        StreamUtil.drawOutlined(g, "\u5b58\u6863",
                clickRect[0] + (clickRect[2] - g.getFont().stringWidth("\u5b58\u6863") >> 1),
                clickRect[1] + (clickRect[3] - ScreenMetrics.lineHeight) / 2, Graphics.LEFT | Graphics.TOP, 16777215, 0);
        for (int i = 3; i <= 4; i++) {
            clickRect = SpriteUtil.getRect(6, i);
            drawBoxAt(g, clickRect, 1056528);
            short[] slotRect = clickRect;
            g.setColor(4004106);
            g.drawRect(slotRect[0], slotRect[1], slotRect[2], slotRect[3]);
            g.setColor(2952963);
            g.drawRect(slotRect[0] + 1, slotRect[1] + 1, slotRect[2] - 2, slotRect[3] - 2);
            g.setColor(1049600);
            g.drawRect(slotRect[0] + 2, slotRect[1] + 2, slotRect[2] - 4, slotRect[3] - 4);
            g.setColor(1049600);
            g.drawRect(slotRect[0] + 3, slotRect[1] + 3, slotRect[2] - 6, slotRect[3] - 6);
            if (slotIndex == i - 3) {
                drawFrame(g, clickRect);
            }
            clickRect = SpriteUtil.getRect(6, i + 2);
            g.setColor(16777215);
            if (slotIndex == i - 3) {
                StreamUtil.drawInRect(g, recordNames[i - 3], clickRect, Graphics.HCENTER | Graphics.TOP, 16777215, 16711680);
            } else {
                StreamUtil.drawInRectScroll(g, recordNames[i - 3], 0, clickRect, Graphics.HCENTER | Graphics.TOP, 6961408,
                        16777215);
            }
        }
    }

    /**
     * Two outlines one pixel apart, used to mark the selected save or load slot.
     */
    private static void drawFrame(Graphics g, short[] rect) {
        g.setColor(9496760);
        g.drawRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(1341075);
        g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
    }
}
