/**
 * Fills one of four shapes on the shared graphics context, shifted by the owning page's scroll, so
 * refresh needs a non-null page. The bounds constructor leaves type 0, a plain rectangle. The
 * seven-argument constructor stores three points and sets type 1, a triangle whose third point is
 * cornerX, cornerY. Type 3 uses those fields as arc sizes, type 4 fills the bounds with a fixed
 * gradient, and other values draw nothing. Deselecting repaints the fill, while selecting draws an
 * outline instead.
 */
final class Shape extends Element {

    short cornerX; // third point x, or arc width
    int cornerY; // third point y, or arc height

    byte shapeType = 0;
    /* 0: Rectangle
	1: Triangle
	3: Rounded Rectangle
	4: Gradient
    */

    Shape(int x, int y, int w, int h, Alert page) {
	setBounds(x, y, w, h);
	this.page = page;
    }

    Shape(int initLeft, int initTop, int initRight, int initBottom, int cx, int cy, Alert page) {
	left = (short) initLeft;
	top = initTop;

	right = (short) initRight;
	bottom = initBottom;
	
	cornerX = (short) cx;
	cornerY = cy;
	
	shapeType = 1;
	
	this.page = page;
    }

    final void setSelected(boolean selected) {
	if (!selected) {
	    refresh();
	} else {
	    THJava.canvas.drawOutline(this, 1, null);
	}
    }

    final void refresh() {
	
	if (shapeType == 1) {
	    // triangle
	    ScriptRunner.graphics.fillTriangle(
		    left - page.getScrollX(), top - page.getScrollY(),
		    right - page.getScrollX(), bottom - page.getScrollY(),
		    cornerX - page.getScrollX(), cornerY - page.getScrollY());
	    
	} else if (shapeType == 3) {
	    // Rounded Rectangle
	    ScriptRunner.graphics.drawLine(0, 0, 0, 0);
	    ScriptRunner.graphics.fillRoundRect(
		    left - page.getScrollX(), top - page.getScrollY(),
		    getWidth(), getHeight2(),
		    cornerX, cornerY);
	} else if (shapeType == 4) {
	    AppUtils.fillGradient(
		    ScriptRunner.graphics,
		    left - page.getScrollX(), top - page.getScrollY(),
		    getWidth(), getHeight2(),
		    0x3e3e3e, 0x5e5e5e,
		    0, 0, 0);
	} else if (shapeType == 0) {
	    // Rectangle
	    GameCanvas.fillBox(left - page.getScrollX(), top - page.getScrollY(),
	       getWidth(), getHeight2(), ScriptRunner.graphics);
	}
    }

}
