package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/**
 * A bone row together with all its frames.
 */
public class BoneWithFramesDTO {

    @Embedded
    public BoneDTO bone;

    @Relation(parentColumn = "bone_id", entityColumn = "bone_id")
    public List<FrameDTO> frames;
}
