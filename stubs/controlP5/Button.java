/*
 * Stand-in for controlP5's Button (see ControlP5.java): a box with its caption; a press calls
 * the sketch back with the button's value.
 */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {

	Button(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	@Override
	void draw(PApplet app) {
		app.fill(FOREGROUND);
		app.rect(screenX(), screenY(), width, height);
		caption.draw(app, screenX(), screenY(), width, height);
	}

	@Override
	boolean press(float mx, float my) {
		if (!inside(mx, my, screenX(), screenY(), width, height))
			return false;
		cp5.broadcast(this);
		return true;
	}
}
