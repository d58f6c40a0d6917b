package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row maps an SVG image id to its bitmap.
 */
@Entity(tableName = "svg_embedded")
public class SvgBitmapDTO {

    /**
     * Boxed so a null id lets the database assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public Integer id;

    /**
     * Key in SVG {@code image/@id} -> bitmap ID
     */
    public String storedBmId;

    public byte[] bitmap;

}
