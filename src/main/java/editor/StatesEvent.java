/*
 * Holds no data and no behaviour; an instance is distinguished only by its type.
 */
package editor;

public class StatesEvent {
}
