package ru.prinoto.stickman.widgets;

/**
 * The editor's hint popups. The onboarding suppresses them while it shows its own hints.
 */
public class HintPopup {

    public static boolean suppressed;
}
