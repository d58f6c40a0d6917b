package ru.prinoto.stickman.editor2.data.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/**
 * One frame (state) of a bone picture: cropped bitmap with its offsets, thumb and optional SVG
 * commands. Frames are deleted together with their bone.
 */
@Entity(tableName = "frame",
        foreignKeys = @ForeignKey(entity = BoneDTO.class,
                parentColumns = "bone_id",
                childColumns = "bone_id",
                onDelete = ForeignKey.CASCADE))
public class FrameDTO {

    @PrimaryKey(autoGenerate = true)
    public Integer frameid;

    public Integer bone_id;

    public Float xpad, ypad;

    public Integer state;

    public Integer state_weight;

    @NonNull
    public byte[] bitmap;

    public byte[] svg;

    @NonNull
    public byte[] thumb;

    /**
     * Seconds since the epoch.
     */
    public Long lastModified;
}
