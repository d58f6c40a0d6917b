/*
 * Holds xpad, ypad, state and bitmap bytes as nullable fields for display queries.
 */
package ru.prinoto.stickman.editor2.data.db;

public class DisplayFrameDTO {
    public Float xpad, ypad;

    public Integer state;

    public byte[] bitmap;
}
