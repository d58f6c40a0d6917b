package picker;

/**
 * The colours used in the scene changed; colour lists showing them reload.
 */
public class SceneColorsEvent {
}
