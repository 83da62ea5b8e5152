/*
 * Stand-in for controlP5's ControlEvent (see ControlP5.java): what the sketch's controlEvent()
 * is handed when a controller fires.
 */
package controlP5;

public class ControlEvent {
	final Controller<?>	source;

	ControlEvent(Controller<?> source) {
		this.source = source;
	}

	// a dropdown list or a group fired, rather than a single controller
	public boolean isGroup() {
		return source instanceof DropdownList || source instanceof Group;
	}

	public Controller<?> getGroup() {
		return source;
	}
}
