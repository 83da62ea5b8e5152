/*
 * Stand-in for controlP5's DropdownList (see ControlP5.java): a bar that ends at the list's
 * position and shows its caption and a +/- sign; a press on it opens or closes the items below.
 * A press on an item takes its value and text, closes the list and fires a ControlEvent.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class DropdownList extends Controller<DropdownList> {
	final List<Label>	items		= new ArrayList<Label>();
	final List<Integer>	itemValues	= new ArrayList<Integer>();
	final Label			valueLabel	= new Label("+").align(PApplet.RIGHT, PApplet.CENTER);
	int					barHeight	= 10, itemHeight = 10;
	boolean				open;

	DropdownList(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public DropdownList setBarHeight(int barHeight) {
		this.barHeight = barHeight;
		return this;
	}

	public DropdownList setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
		return this;
	}

	public Label valueLabel() {
		return valueLabel;
	}

	public DropdownList addItem(String text, int value) {
		items.add(new Label(text));
		itemValues.add(value);
		return this;
	}

	@Override
	void draw(PApplet app) {
		float x = screenX(), y = screenY();
		app.fill(open ? ACTIVE : FOREGROUND);
		app.rect(x, y - barHeight, width, barHeight);
		caption.draw(app, x, y - barHeight, width, barHeight);
		valueLabel.text = open ? "-" : "+";
		valueLabel.draw(app, x, y - barHeight, width, barHeight);
		if (!open)
			return;
		app.fill(backgroundColor);
		app.rect(x, y, width, items.size() * itemHeight);
		for (int i = 0; i < items.size(); i++) {
			app.fill(FOREGROUND);
			app.rect(x, y + i * itemHeight, width, itemHeight - 1);
			items.get(i).draw(app, x, y + i * itemHeight, width, itemHeight);
		}
	}

	@Override
	boolean press(float mx, float my) {
		float x = screenX(), y = screenY();
		if (inside(mx, my, x, y - barHeight, width, barHeight)) {
			open = !open;
			return true;
		}
		if (!open || !inside(mx, my, x, y, width, items.size() * itemHeight))
			return false;
		int i = (int) ((my - y) / itemHeight);
		value = itemValues.get(i);
		caption.text = items.get(i).text;
		open = false;
		cp5.broadcast(this);
		return true;
	}
}
