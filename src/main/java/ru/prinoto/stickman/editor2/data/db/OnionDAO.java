/*
 * Room access to the onion table: insert stores a row and replaces any row with the same key,
 * loadOnion fetches one by id, and eraseOnion deletes every row.
 */
package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface OnionDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(OnionDTO onion);

    @Query("DELETE from onion")
    void eraseOnion();

    @Query("SELECT * FROM onion WHERE id = :onionId")
    OnionDTO loadOnion(long onionId);
}
