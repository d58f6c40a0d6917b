package ru.prinoto.stickman.tutorial;

/**
 * Posted to ask the current screen to show a tutorial hint.
 */
public class TutorialEvent {

    public TutorialEvent(int tutorialId) {
        this.tutorialId = tutorialId;
    }

    /**
     * Id of the hint to show; 0 is the seek bar hint.
     */
    public int tutorialId;
}
