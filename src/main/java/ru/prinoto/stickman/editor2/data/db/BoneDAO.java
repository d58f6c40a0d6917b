/*
 * Room data access for bone pictures and their frames: abstract methods map to SQL, while default
 * methods combine them. Saving a picture inserts the bone first and uses its generated id as each
 * frame's bone_id, stamping lastModified in whole seconds. Replacing frames deletes the old rows
 * before inserting the new ones. Deleting bones also removes their frames through the cascading
 * foreign key on frame.
 */
package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.LinkedList;
import java.util.List;

@Dao
public interface BoneDAO {

    @Insert
    long insert(BoneDTO bone);

    @Insert
    long insert(FrameDTO frame);

    /**
     * Any lastModified set by the caller is overwritten before the insert.
     */
    default long insert(FrameDTO frame, long timestamp) {
        frame.lastModified = timestamp;
        return insert(frame);
    }

    /**
     * Delete all the saved pictures and
     * their frames
     */
    @Query("DELETE FROM bone")
    void eraseBones();

    /**
     * Unique picture ids
     */
    @Query("SELECT bone_id FROM frame GROUP BY bone_id")
    List<Long> availableBonePictures();

    /**
     * Each frame reads the clock separately, in seconds: 12345 ms gives 12. Frames that already
     * carry a bone_id are reassigned to the new bone.
     */
    default long insertBoneWithFrames(BoneDTO bone, FrameDTO... frames) {
        long boneId = insert(bone);
        for (FrameDTO f : frames) {
            f.bone_id = (int)boneId;
            insert(f, System.currentTimeMillis() / 1000);
        }

        return boneId;
    }

    /**
     * Passing no frames leaves the bone with none.
     */
    default void replaceFrames(long boneId, FrameDTO... frames) {
        deleteFramesOf(boneId);
        for (FrameDTO f : frames) {
            f.bone_id = (int)boneId;
            insert(f, System.currentTimeMillis() / 1000);
        }
    }

    @Query("SELECT * FROM frame WHERE bone_id = :boneId")
    List<FrameDTO> getFramesOf(long boneId);

    /**
     * frameid is the table-wide autoincrement key, so the limit compares those ids rather than a
     * position within the picture.
     */
    @Query("SELECT * FROM frame WHERE bone_id = :boneId AND frameid <= :tillFrameInclusive ORDER BY frameid")
    List<FrameDTO> getLimitedFrames(long boneId, int tillFrameInclusive);

    @Query("DELETE FROM frame WHERE bone_id = :boneId AND frameid = :frameId")
    void deleteFrameOf(int boneId, int frameId);

    @Query("SELECT * FROM frame WHERE bone_id = :boneId AND frameid = :frameId")
    FrameDTO getFrame(long boneId, int frameId);

    @Query("SELECT frameid AS fid, xpad, ypad, bitmap FROM frame WHERE frameid = :frameId")
    DisplayFrameDTO lightweightFrame(long frameId);

    @Query("SELECT * FROM bone WHERE bone_id = :boneId")
    BoneDTO loadBone(long boneId);

    @Query("SELECT thumb FROM bone WHERE bone_id = :boneId")
    byte[] loadThumbForBone(long boneId);

    @Query("SELECT thumb FROM frame WHERE bone_id = :boneId AND frameid = :frameId")
    byte[] loadThumbForFrame(long boneId, int frameId);

    /**
     * Null when the bone table is empty.
     */
    @Query("SELECT max(bone_id) FROM bone")
    Integer maxBoneId();

    @Query("DELETE FROM frame WHERE bone_id = :boneId")
    void deleteFramesOf(long boneId);

    @Update
    void update(FrameDTO frame);

    @Update
    void updateFrame(FrameDTO frame);

    @Query("SELECT max(lastModified) FROM frame")
    Long lastTimestamp();

    @Query("SELECT max(lastModified) FROM frame WHERE bone_id = :boneId")
    Long lastTimestampOf(long boneId);

    default void update(FrameDTO frame, long timestamp) {
        frame.lastModified = timestamp;
        update(frame);
    }

    /**
     * Bone 1 with 3 frames and bone 2 with 1 frame give 1.
     */
    @Query("SELECT count(*) FROM (SELECT bone_id, count(*) FROM frame GROUP BY bone_id HAVING count(*) > 1)")
    Long numberOfMultiframedPictures();

    @Transaction
    @Query("SELECT * FROM bone WHERE bone_id = :boneId")
    BoneWithFramesDTO loadBonePictureWithAllFrames(long boneId);

    /**
     * bone is null when no such row exists, and frames is a modifiable list, possibly empty, in
     * frameid order.
     */
    default BoneWithFramesDTO loadBonePictureLimitedFrames(long boneId, int tillFrameInclusive) {
        BoneWithFramesDTO bf = new BoneWithFramesDTO();
        bf.bone = loadBone(boneId);
        bf.frames = new LinkedList<>();
        bf.frames.addAll(getLimitedFrames(boneId, tillFrameInclusive));
        return bf;
    }

}
