/*
 * An empty class with no fields or methods; only its type tells instances apart.
 */
package editor;

public class RefreshEvent {
}
