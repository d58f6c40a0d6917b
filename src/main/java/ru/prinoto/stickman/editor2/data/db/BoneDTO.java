package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per bone picture; its frames refer to it by bone_id.
 */
@Entity(tableName = "bone")
public class BoneDTO {

    /**
     * Boxed so a null id lets the database assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public Integer bone_id;

    public byte[] thumb;
}
