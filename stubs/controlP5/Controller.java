/*
 * Stand-in for controlP5's Controller (see ControlP5.java): the name, place, size, colour, caption
 * and value that every controller here has. T is the controller's own class, which the setters
 * return for chaining.
 */
package controlP5;

import processing.core.PApplet;

public class Controller<T> {
	static final int	FOREGROUND		= 0xff00698c, ACTIVE = 0xff08a2cf;

	final ControlP5		cp5;
	final String		name;
	final Label			caption;
	Group				parent;
	float				x, y, value;
	int					width			= 100, height = 20;
	int					backgroundColor	= 0xff003652;

	Controller(ControlP5 cp5, String name) {
		this.cp5 = cp5;
		this.name = name;
		caption = new Label(name);
		cp5.controllers.add(this);
	}

	@SuppressWarnings("unchecked")
	T self() {
		return (T) this;
	}

	public T setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		return self();
	}

	public T setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return self();
	}

	public T setValue(float value) {
		this.value = value;
		return self();
	}

	// places this controller inside the group, relative to the group's position
	public T setGroup(Group group) {
		parent = group;
		return self();
	}

	public T setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return self();
	}

	public T setCaptionLabel(String text) {
		caption.text = text;
		return self();
	}

	public Label getCaptionLabel() {
		return caption;
	}

	public String getName() {
		return name;
	}

	public float getValue() {
		return value;
	}

	float screenX() {
		return parent == null ? x : parent.screenX() + x;
	}

	float screenY() {
		return parent == null ? y : parent.screenY() + y;
	}

	boolean isVisible() {
		return parent == null || parent.open && parent.isVisible();
	}

	static boolean inside(float mx, float my, float x, float y, float w, float h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	void draw(PApplet app) {
	}

	// true when the press was on this controller
	boolean press(float mx, float my) {
		return false;
	}
}
