/*
 * Base for the machine's states: subclasses override the empty enter() and exit() hooks and
 * processMessage(), which by default returns false for every message.
 */
package com.DRASANO.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine. The machine calls enter() when it moves into the state, exit()
 * when it leaves it and processMessage() for every message handled while the state is current.
 */
public class State {

    private final String name;

    public State() {
        this(null);
    }

    public State(String name) {
        // A null name falls back to the runtime class's simple name, so a subclass Idle built with
        // State() is named "Idle".
        this.name = (name == null) ? getClass().getSimpleName() : name;
    }

    public String getName() {
        return name;
    }

    public void enter() {
    }

    public void exit() {
    }

    /**
     * Returns true when the message was handled.
     */
    public boolean processMessage(Message msg) {
        return false;
    }
}
