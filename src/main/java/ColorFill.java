/**
 * Makes its stored colour the current colour of the shared graphics context whenever it is
 * refreshed or its selection changes.
 */
final class ColorFill extends Element {

    int color;

    ColorFill(int c) {
	color = c;
	
	reset();
    }

    final void setSelected(boolean selected) {
	refresh();
    }

    final void refresh() {
	ScriptRunner.graphics.setColor(color);
    }

}
