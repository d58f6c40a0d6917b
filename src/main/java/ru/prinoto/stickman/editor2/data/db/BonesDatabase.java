/*
 * Declares the Room database over four entity tables at schema version 11 and builds it either as
 * a named on-disk file or in memory.
 */
package ru.prinoto.stickman.editor2.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import javax.annotation.Nonnull;

@Database(entities = {BoneDTO.class, FrameDTO.class, OnionDTO.class, SvgBitmapDTO.class}, version = 11)
public abstract class BonesDatabase extends RoomDatabase {

    private static final String NAME = "bonePictures";

    public abstract BoneDAO boneDao();
    public abstract OnionDAO onionDao();
    public abstract SvgDAO svgDao();

    public static BonesDatabase build(@Nonnull Context context) {
        // TRUNCATE journaling replaces write-ahead logging, and a version change without a
        // migration drops and recreates all tables, discarding stored pictures.
        return Room.databaseBuilder(context, BonesDatabase.class, NAME)
                .setJournalMode(JournalMode.TRUNCATE) // disable WAL
                .fallbackToDestructiveMigration()
                .build();
    }

    public static BonesDatabase buildInMemory(@Nonnull Context context) {
        return Room.inMemoryDatabaseBuilder(context, BonesDatabase.class).fallbackToDestructiveMigration().build();
    }
}
