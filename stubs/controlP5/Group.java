/*
 * Stand-in for controlP5's Group (see ControlP5.java): a panel of backgroundHeight in its
 * background colour, below a bar of the group's height that shows its label. A press on the bar
 * opens or closes the group, with its controllers, unless collapsing is disabled.
 */
package controlP5;

import processing.core.PApplet;

public class Group extends Controller<Group> {
	int		backgroundHeight	= 100;
	boolean	open				= true, barVisible = true, collapsible = true, eventActive;

	Group(ControlP5 cp5, String name) {
		super(cp5, name);
		height = 10;
	}

	public Group setWidth(int width) {
		this.width = width;
		return this;
	}

	public Group setHeight(int height) {
		this.height = height;
		return this;
	}

	public Group setBackgroundHeight(int backgroundHeight) {
		this.backgroundHeight = backgroundHeight;
		return this;
	}

	public Group setLabel(String text) {
		return setCaptionLabel(text);
	}

	// the group fires a ControlEvent when it opens or closes
	public Group activateEvent(boolean eventActive) {
		this.eventActive = eventActive;
		return this;
	}

	public Group disableCollapse() {
		collapsible = false;
		return this;
	}

	public Group hideBar() {
		barVisible = false;
		return this;
	}

	@Override
	void draw(PApplet app) {
		if (open) {
			app.fill(backgroundColor);
			app.rect(screenX(), screenY(), width, backgroundHeight);
		}
		if (barVisible) {
			app.fill(FOREGROUND);
			app.rect(screenX(), screenY() - height, width, height);
			caption.draw(app, screenX(), screenY() - height, width, height);
		}
	}

	@Override
	boolean press(float mx, float my) {
		if (!barVisible || !inside(mx, my, screenX(), screenY() - height, width, height))
			return false;
		if (collapsible) {
			open = !open;
			if (eventActive)
				cp5.broadcast(this);
		}
		return true;
	}
}
