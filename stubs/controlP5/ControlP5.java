/*
 * Stand-in for the controlP5 GUI library, which no package registry here serves: a small
 * replacement written from what BotbaitFishing calls. It keeps the controllers added to it, draws
 * them, hands them the mouse presses that land while they are drawn, and calls back into the
 * sketch: controlEvent(ControlEvent) and the public method named after the controller.
 */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
	final PApplet					app;
	final List<Controller<?>>	controllers	= new ArrayList<Controller<?>>();
	int								drawnFrame	= -2;

	public ControlP5(PApplet app) {
		this.app = app;
		app.registerMethod("mouseEvent", this);
		setAutoDraw(true);
	}

	// drawn after each draw() of the sketch, or only when the sketch calls draw()
	public void setAutoDraw(boolean autoDraw) {
		if (autoDraw)
			app.registerMethod("draw", this);
		else
			app.unregisterMethod("draw", this);
	}

	// Nothing here drags a controller, so there is nothing to lock.
	public void setMoveable(boolean moveable) {
	}

	public Group addGroup(String name) {
		return new Group(this, name);
	}

	public DropdownList addDropdownList(String name) {
		return new DropdownList(this, name);
	}

	public Button addButton(String name) {
		return new Button(this, name);
	}

	public Controller<?> getController(String name) {
		for (Controller<?> c : controllers)
			if (c.name.equals(name))
				return c;
		return null;
	}

	public void draw() {
		drawnFrame = app.frameCount;
		app.pushStyle();
		// text comes out blank in colour ranges other than 0..255
		app.colorMode(PApplet.RGB, 255);
		app.noStroke();
		for (Controller<?> c : controllers)
			if (c.isVisible())
				c.draw(app);
		app.popStyle();
	}

	// A press goes to the topmost controller under it, while the controllers are drawn.
	public void mouseEvent(MouseEvent e) {
		if (e.getAction() != MouseEvent.PRESS || app.frameCount - drawnFrame > 1)
			return;
		for (int i = controllers.size() - 1; i >= 0; i--)
			if (controllers.get(i).isVisible() && controllers.get(i).press(e.getX(), e.getY()))
				return;
	}

	void broadcast(Controller<?> source) {
		for (Method m : app.getClass().getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			try {
				if (m.getName().equals("controlEvent") && p.length == 1 && p[0] == ControlEvent.class)
					m.invoke(app, new ControlEvent(source));
				else if (m.getName().equals(source.name) && p.length == 1 && p[0] == int.class)
					m.invoke(app, (int) source.value);
			} catch (ReflectiveOperationException ex) {
				ex.printStackTrace();
			}
		}
	}
}
