/** FontMarker
 *  Replays a font switch of the command stream in drawing order, as ColorFill replays a colour.
 *  It has no size, so it never takes a click. The three instances are shared between documents,
 *  so page stays null.
 */
final class FontMarker extends Element {

	int size;

	FontMarker(int size) {
		this.size = size;

		reset();
	}

	final void setSelected(boolean selected) {
		refresh();
	}

	/** Draws nothing; it only selects the font for the text that follows (the mapping of command 19). */
	final void refresh() {
		int[] sizes = ScriptRunner.cacheSizes;
		if (size >= sizes[2]) {
			ScriptRunner.activeFont = ScriptRunner.getFont(2, false);
		} else if (size == sizes[1]) {
			ScriptRunner.activeFont = ScriptRunner.getFont(1, false);
		} else {
			ScriptRunner.activeFont = ScriptRunner.getFont(0, false);
		}
	}
}
