package ru.prinoto.stickman.editor2.skeleton.landing;

/**
 * Posted by TemplatesFragment when the user taps an unlocked template to open it.
 */
public class OpenTemplateEvent {

    public OpenTemplateEvent(String name) {
        this.name = name;
    }

    /**
     * Name of the tapped template.
     */
    public String name;
}
