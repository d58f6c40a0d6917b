package ru.prinoto.stickman.editor2.skeleton.landing;

import java.io.File;

/**
 * Posted by AutosavedItemsFragment when the user taps an autosaved item to open it.
 */
public class OpenItemEvent {

    public OpenItemEvent(File fileToOpen) {
        this.fileToOpen = fileToOpen;
    }

    /**
     * Archive file of the tapped item.
     */
    public File fileToOpen;
}
