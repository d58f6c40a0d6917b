package picker;

/**
 * Asks the colour panel to open the colour picker.
 */
public class ColorPickedEvent {
}
