/*
 * Room entity for an onion row: a byte blob with optional float x and y offsets, where a null id
 * lets SQLite assign one.
 */
package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "onion")
public class OnionDTO {

    @PrimaryKey(autoGenerate = true)
    public Integer id;

    public byte[] bm;

    public Float xpad, ypad;
}
