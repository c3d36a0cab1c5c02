/*
 * Draws and drives the soft-key bar at the bottom of the canvas, together with a chain of menu
 * panels painted above it. The constructor records itself as instance, lays out the bar and works
 * out which key codes act as left and right soft keys. setScreen installs or clears the panel that
 * takes input, and when clearing it picks a right label from the active slot's flags. setMenuText
 * stores each label with its action id, or hands it to the root GameCanvas screen while one is
 * open. Key and pointer events go first to the soft keys, whose actions reach
 * THJava.midlet.setAction, and then to the open panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuBar {
    /**
     * Set by each constructor; setScreen and isRightMenuHit reach the bar through it.
     */
    public static MenuBar instance = null;
    /**
     * setScreen sets this and activeScreen together: currentScreen heads the chain that is painted
     * and clicked, and its next link is an overlay that gets pointer input first.
     */
    public static MenuPanel currentScreen = null;
    /**
     * Receives keys; while it is non-null keyPressed reports every key as handled.
     */
    public static MenuPanel activeScreen = null;
    /**
     * Becomes 1 only after the soft-key codes have been chosen.
     */
    public static int initialized = 0;
    /**
     * Soft-key codes found by the constructor; 0 means none was found for that side.
     */
    public static int leftKey;
    public static int rightKey;
    public static int barHeight = 0;
    public static int screenWidth = 0;
    /**
     * Three eighths of the width, 90 on a 240-pixel screen: the left tap zone and the least width
     * of each label background.
     */
    public static int centerLimit = 0;
    public static int titleOffset = 0;
    /**
     * These fonts are made when the class is first loaded, so they use the
     * RecordUtil.fontSet of that moment; later changes to it do not reach them.
     */
    public static Font smallFont = createFont(Font.STYLE_PLAIN);
    public static Font labelFont = createFont(Font.STYLE_BOLD);
    /**
     * Top edge the bar is painted at; restingY keeps the layout value and a press on the bar snaps
     * barY back to it.
     */
    public static int barY = 0;
    public static int restingY = 0;
    public static int timeX = 0;
    public LocalString leftMenu = null;
    public LocalString rightMenu = null;
    /**
     * Action ids passed to THJava.midlet.setAction when the matching soft key fires.
     */
    private int leftAction;
    private int rightAction;
    private int leftTextWidth;
    public int rightTextWidth;

    public MenuBar() {
        instance = this;
        updateLayout();
        leftKey = 0;
        rightKey = 0;
        try {
            // When the first vendor lcdui class loads, the codes are fixed at -1 and -4.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftKey = -1;
            rightKey = -4;
        } catch (ClassNotFoundException ex) {
            try {
                // With the second vendor class, -21 and -22 are used when key -21 has a soft-key
                // name, otherwise 21 and 22.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if (THJava.canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    leftKey = -21;
                    rightKey = -22;
                } else {
                    leftKey = 21;
                    rightKey = 22;
                }
            } catch (ClassNotFoundException ex1) {
                // Each probe whose key name contains either marker overrides the pairs found
                // before it, so -21 takes precedence over -202, -6 and 21.
                try {
                    if (THJava.canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0 ||
                            THJava.canvas.getKeyName(21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = 21;
                        rightKey = 22;
                    }
                    if (THJava.canvas.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0 ||
                            THJava.canvas.getKeyName(-6).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -6;
                        rightKey = -7;
                    }
                    if (THJava.canvas.getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0 ||
                            THJava.canvas.getKeyName(-202).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -202;
                        rightKey = -203;
                    }
                    if (THJava.canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0 ||
                            THJava.canvas.getKeyName(-21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -21;
                        rightKey = -22;
                    }
                } catch (Exception ex2) {
                }
                // Scans codes -127 to 126 until both sides are set, taking names with 1 or LEFT as
                // left and 2 or RIGHT as right; a side left unmatched keeps 0, and -6 and -7 apply
                // only when both are 0.
                for (int code = -127; (leftKey == 0 || rightKey == 0) && code < 127; code++) {
                    try {
                        String keyName = THJava.canvas.getKeyName(code).toUpperCase();
                        if (keyName.indexOf("SOFT") >= 0) {
                            if (keyName.indexOf("1") >= 0 || keyName.indexOf("LEFT") >= 0) {
                                leftKey = code;
                            }
                            if (keyName.indexOf("2") >= 0 || keyName.indexOf("RIGHT") >= 0) {
                                rightKey = code;
                            }
                        }
                    } catch (Exception ex2) {
                    }
                }
                if (leftKey == 0 && rightKey == 0) {
                    leftKey = -6;
                    rightKey = -7;
                }
            }
        }
        initialized = 1;
    }

    static final boolean hasScreen() {
        return activeScreen != null;
    }

    public static void setScreen(MenuPanel screen) {
        // The slot's player is released when the screen closes and activated when one opens.
        if (Input.slotPlayers[THJava.activeSlot] != null) {
            if (screen == null) {
                Input.slotPlayers[THJava.activeSlot].release();
            } else {
                Input.slotPlayers[THJava.activeSlot].activate();
            }
        }
        currentScreen = screen;
        activeScreen = screen;
        if (currentScreen != null) {
            // A newly set screen starts with no overlay.
            currentScreen.next = null;
        } else if ((Input.flagsBySlot[THJava.activeSlot] & 0x400) != 0) {
            currentScreen = null;
        } else if ((Input.flagsBySlot[THJava.activeSlot] & 0x100) == 0 && (Input.flagsBySlot[THJava.activeSlot] & 0x200) == 0 && (Input.flagsBySlot[THJava.activeSlot]
                & 0x80) == 0) {
            if (GameState.busyPages[THJava.activeSlot]) {
                if (THJava.midlet.pendingRequest != null) {
                    instance.setMenuText(Strings.getString(27), 6, 1);
                    THJava.setUiLocked(true);
                }
            } else if (THJava.offlineMode) {
                instance.setMenuText(Strings.getString(20), 137, 1);
            } else if (THJava.networkState != 1 && AppUtils.getUiState() <= 0) {
                if (THJava.pendingSlot >= 0 && (Input.flagsBySlot[THJava.activeSlot] & 0x10) == 0) {
                    if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
                        instance.setMenuText(Strings.getString(25), 5, 1);
                    } else {
                        instance.setMenuText(Strings.getString(26), 5, 1);
                    }
                }
            } else {
                instance.setMenuText(Strings.getString(29), 27, 1);
            }
        }
        if (screen == null && THJava.pendingAction != 0) {
            // Only a pendingAction of 1 is cleared, but the midlet's three items are dropped for
            // any nonzero value.
            if (THJava.pendingAction == 1) {
                THJava.pendingAction = 0;
            }
            THJava.midlet.leftItem = null;
            THJava.midlet.rightItem = null;
            THJava.midlet.focusItem = null;
        }
    }

    public final void paint(Graphics g) {
        // Painted from currentScreen along next, so an overlay draws over its base.
        for (MenuPanel panel = currentScreen; panel != null; panel = panel.next) {
            panel.paint(g);
        }
        // Skipped in full-screen mode; otherwise drawn unless an active game canvas shows a mode-0
        // script screen with no screen open on either side.
        if ((!GameCanvas.active || ScriptRunner.currentScreen == null || ScriptRunner.currentScreen.mode != 0 || GameCanvas.activeScreen != null || activeScreen !=
                null) && !THJava.fullScreen) {
            g.setFont(labelFont);
            // Both labels share width max: centerLimit or the wider label plus 2, whichever is
            // larger. The clock is painted only while max stays left of timeX + 2, the slot
            // centred for "88:88".
            int max = Math.max(centerLimit, Math.max(leftTextWidth, rightTextWidth) + 2);
            if (max < timeX + 2 && RecordUtil.clockFormat != 0) {
                Painter.paint(g);
            }
            // The right label is painted inside this block, so only while leftMenu is set.
            if (leftMenu != null) {
                if (leftMenu.getLength() > 0) {
                    AppUtils.fillGradient(g, 0, barY, max, barHeight, 625856, 3564130, 0, 1, 0);
                    g.setColor(0xffffff);
                    if (LocalString.isActive() && ScriptRunner.largeBitmapFont != null) {
                        leftMenu.draw(g, 1, barY + ScriptRunner.largeBitmapFont.leading - 1, ScriptRunner.largeBitmapFont, 0);
                    } else {
                        leftMenu.draw(g, 1, barY + 2, null, 0);
                    }
                }
                if (rightMenu.getLength() > 0) {
                    // The right background mirrors the left one from screenWidth - max, and its
                    // text is right-aligned with a 1-pixel margin.
                    AppUtils.fillGradient(g, screenWidth - max, barY, max, barHeight, 625856, 3564130, 1, 0, 0);
                    g.setColor(0xffffff);
                    if (LocalString.isActive() && ScriptRunner.largeBitmapFont != null) {
                        rightMenu.draw(g, screenWidth - rightTextWidth - 1, barY + ScriptRunner.largeBitmapFont.leading - 1, ScriptRunner.largeBitmapFont, 0);
                        return;
                    }
                    rightMenu.draw(g, screenWidth - rightTextWidth - 1, barY + 2, null, 0);
                }
            }
        }
    }

    public final boolean keyPressed(int keyCode, Canvas canvas) {
        boolean handled = false;
        try {
            if (!(handled = handleSoftKey(keyCode)) && activeScreen != null) {
                if (keyCode < 0) {
                    // Negative codes are passed as their game action, others as they are.
                    handled = activeScreen.handleKey(canvas.getGameAction(keyCode));
                } else {
                    handled = activeScreen.handleKey(keyCode);
                }
            }
        } catch (Exception ex) {
        }
        if (handled) {
            THJava.canvas.repaint();
        }
        // An open screen consumes every key, even one it did not handle.
        if (activeScreen != null) {
            handled = true;
        }
        return handled;
    }

    static boolean pointerPressed(int x, int y) {
        if (activeScreen != null) {
            boolean handled = false;
            // An overlay gets the click first; the base screen gets it only if the overlay
            // declines.
            if (currentScreen.next != null) {
                handled = currentScreen.next.handleClick(x, y);
            }
            if (!handled) {
                handled = currentScreen.handleClick(x, y);
            }
            return handled;
        }
        return false;
    }

    public final boolean pointerEvent(int x, int y, boolean isRelease) {
        boolean handled = false;
        try {
            if (!isRelease) {
                // Press in the bar: the left zone is x < centerLimit, the right zone starts at
                // screenWidth - centerLimit, or at screenWidth - rightTextWidth when the right
                // label is string 39. On 240 pixels that is x >= 150, or x >= 210 for a 30-pixel
                // label.
                if (y >= restingY) {
                    barY = restingY;
                    THJava.leaveMoveMode();
                    if (leftMenu != null && x < centerLimit) {
                        handled = handleSoftKey(leftKey);
                    } else if (rightMenu != null && x >= screenWidth - (rightMenu.sameText(Strings.getString(39)) ? rightTextWidth
                            : centerLimit)) {
                        handled = handleSoftKey(rightKey);
                    }
                    // A miss with no screen open opens the menu, and any press on the bar counts
                    // as handled.
                    if (!handled && activeScreen == null) {
                        THJava.openMenu();
                    }
                    handled = true;
                } else if (activeScreen != null) {
                    if (currentScreen.next != null) {
                        handled = currentScreen.next.pointerEvent(x, y, isRelease);
                    }
                    // An overlay that declines is dropped before the base screen gets the press.
                    if (!handled) {
                        currentScreen.next = null;
                        handled = currentScreen.pointerEvent(x, y, isRelease);
                    }
                }
                // An unhandled press while a screen is open fires the right soft key.
                if (activeScreen != null && !handled) {
                    handled = handleSoftKey(rightKey);
                }
            } else if (activeScreen != null) {
                // Releases go to the open screen, but the result is ignored, so they never cause a
                // repaint here.
                activeScreen.pointerEvent(x, y, isRelease);
            }
            if (handled) {
                THJava.canvas.repaint();
            }
        } catch (OutOfMemoryError err) {
            THJava.handleOutOfMemory();
        }
        return handled;
    }

    public static Font createFont(int style) {
        // Indexed by fontSet - 1; the 0 entries are Font.SIZE_MEDIUM, used for sets 3 and 4, and a
        // set outside 1..6 gets SIZE_SMALL.
        int[] sizes = new int[] { Font.SIZE_SMALL,
                                  Font.SIZE_SMALL,
                                  0,
                                  0,
                                  Font.SIZE_LARGE,
                                  Font.SIZE_LARGE };
        return Font.getFont(Font.FACE_PROPORTIONAL, style, RecordUtil.fontSet > 0 && RecordUtil.fontSet <= sizes.length ? sizes[RecordUtil.fontSet - 1]
                : Font.SIZE_SMALL);
    }

    public final void updateLayout() {
        if (LocalString.isActive() && ScriptRunner.largeBitmapFont != null) {
            barHeight = ScriptRunner.largeBitmapFont.getHeight(LocalString.activeCount) + ScriptRunner.largeBitmapFont.leading;
        } else {
            barHeight = labelFont.getHeight() + 4;
        }
        screenWidth = THJava.canvas.getWidth();
        if (!THJava.fullScreen && !THJava.inGame) {
            // In full-screen or in-game mode the bar starts at the canvas height, below the
            // visible area.
            barY = THJava.canvas.getHeight() - barHeight;
        } else {
            barY = THJava.canvas.getHeight();
        }
        restingY = barY;
        // Subtraction binds before the shift: on 240 pixels with a 40-pixel clock string, timeX is
        // 100.
        timeX = screenWidth - labelFont.stringWidth("88:88") >> 1;
        centerLimit = screenWidth * 3 >> 3;
        // titleOffset changes only when the bar is taller than barInset + 4, taking half the
        // excess: barHeight 20 with barInset 10 gives 3.
        if (barHeight - 4 > GameCanvas.barInset) {
            titleOffset = barHeight - 4 - GameCanvas.barInset >> 1;
        }
        if (leftMenu != null) {
            // Measured with a null cache here, while setMenuText measures with
            // ScriptRunner.largeBitmapFont.
            leftTextWidth = leftMenu.measure(null, labelFont);
        }
        if (rightMenu != null) {
            rightTextWidth = rightMenu.measure(null, labelFont);
        }
    }

    public final void setMenuText(LocalString label, int keyId, int side) {
        // Action 6 is set only when fontSet is a valid slot, favourites have changed or the page
        // manager has entries, and stateFlags bit 0x4 is set; otherwise the call does nothing.
        if (keyId == 6 && (!THJava.isValidSlot(RecordUtil.fontSet) || !RecordUtil.favoritesChanged && ScriptRunner.pageManager.entries.size() <= 0 || (RecordUtil.stateFlags & 0x4) != 4)) {
            return;
        }
        // While a GameCanvas screen is open, the label goes to the root of its parent chain
        // instead of the bar.
        if (GameCanvas.activeScreen != null) {
            Screen top;
            for (top = GameCanvas.activeScreen; top.parent != null; top = top.parent) {
            }
            if (side == 0) {
                top.leftLabelId = keyId;
                top.leftLabel = label;
                return;
            }
            top.rightLabelId = keyId;
            top.rightLabel = label;
            return;
        }
        switch (side) {
            case 0:
                leftMenu = label;
                leftAction = keyId;
                leftTextWidth = label.measure(ScriptRunner.largeBitmapFont, labelFont);
                // In game or full screen the bar lies below the canvas, so the label is also shown
                // as a hint; sides other than 0 and 1 change nothing.
                if (!THJava.inGame && !THJava.fullScreen) {
                    break;
                }
                THJava.canvas.showHint(leftMenu.toString());
                return;
            case 1:
                rightMenu = label;
                rightAction = keyId;
                rightTextWidth = label.measure(ScriptRunner.largeBitmapFont, labelFont);
                if (!THJava.inGame && !THJava.fullScreen) {
                    break;
                }
                THJava.canvas.showHint(rightMenu.toString());
                break;
        }
    }

    static boolean isRightMenuHit(int x, int y) {
        // True only for a press in the bar's right zone, measured as in pointerEvent, while the
        // right label is string 45.
        if (y >= restingY && x >= screenWidth - (instance.rightMenu.sameText(Strings.getString(39)) ? instance.rightTextWidth
                : centerLimit)) {
            if (instance.rightMenu.sameText(Strings.getString(45))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any side other than 0 reads the right action.
     */
    final int getMenuAction(int side) {
        if (side == 0) {
            return leftAction;
        }
        return rightAction;
    }

    private boolean handleSoftKey(int keyCode) {
        // Each side fires only while its label is set, and the action goes to the active slot; the
        // left key is checked first.
        if (leftMenu != null && keyCode == leftKey) {
            THJava.midlet.setAction(THJava.activeSlot, leftAction);
            return true;
        }
        if (rightMenu != null && keyCode == rightKey) {
            THJava.midlet.setAction(THJava.activeSlot, rightAction);
            return true;
        }
        return false;
    }
}
