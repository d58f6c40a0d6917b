/*
 * Event carrying the id of the state that was just selected.
 */
package ru.prinoto.stickman.editor2.fingerpaint.event;

public class StateSelectedEvent {

	public StateSelectedEvent(int state) {
		this.state = state;
	}

	int state;
}
