/*
 * Stand-in for controlP5's Label (see ControlP5.java): a controller's text, aligned in the box it
 * is drawn in and moved down by its style's marginTop.
 */
package controlP5;

import processing.core.PApplet;

public class Label {
	public static class Style {
		public int	marginTop;
	}

	String			text;
	int				alignX	= PApplet.LEFT, alignY = PApplet.CENTER;
	final Style		style	= new Style();

	Label(String text) {
		this.text = text;
	}

	public Label align(int alignX, int alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
		return this;
	}

	public Style style() {
		return style;
	}

	void draw(PApplet app, float x, float y, float w, float h) {
		app.fill(0xffffffff);
		app.textAlign(alignX, alignY);
		float tx = alignX == PApplet.LEFT ? x + 5 : alignX == PApplet.RIGHT ? x + w - 5 : x + w / 2;
		float ty = alignY == PApplet.TOP ? y : alignY == PApplet.BOTTOM ? y + h : y + h / 2;
		app.text(text, tx, ty + style.marginTop);
	}
}
