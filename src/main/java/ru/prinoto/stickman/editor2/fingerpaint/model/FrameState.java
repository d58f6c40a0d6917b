/*
 * Id and weight of one frame, passed between the presenter and the frame-list UI.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

/**
 * State contains number (or just index) and weight, which is used to sort states
 *
 */
public class FrameState implements Comparable<FrameState> {

    public int state;

    public int weight;

    public FrameState(int state, int weight) {
        this.state = state;
        this.weight = weight;
    }

    /**
     * Copies both fields, so the new object can be changed without affecting the original.
     */
    public FrameState(FrameState another) {
        this.state = another.state;
        this.weight = another.weight;
    }

    @Override
    public int compareTo(FrameState another) {
        // Compares weight only, so two different states with equal weight compare as 0.
        return Integer.compare(this.weight, another.weight);
    }

    @Override
    public String toString() {
        return "FrameState{" +
                "state=" + state +
                ", weight=" + weight +
                '}';
    }

}
