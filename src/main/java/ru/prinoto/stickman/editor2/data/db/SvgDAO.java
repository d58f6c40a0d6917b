/*
 * Room access to the svg_embedded table, whose rows carry bitmap bytes under a string storedBmId:
 * insert adds a row, update overwrites a row's bitmap, load fetches one by id, count and allIds
 * describe the table, and clear empties it.
 */
package ru.prinoto.stickman.editor2.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface SvgDAO {

    @Query("DELETE FROM svg_embedded")
    void clear();

    @Insert
    long insert(SvgBitmapDTO svg);

    @Query("UPDATE svg_embedded SET bitmap = :imgData WHERE storedBmId = :storedBmId")
    void update(String storedBmId, byte[] imgData);

    @Query("SELECT * FROM svg_embedded WHERE storedBmId = :name")
    SvgBitmapDTO load(String name);

    @Query("SELECT count(*) FROM svg_embedded")
    long count();

    @Query("SELECT storedBmId FROM svg_embedded")
    String[] allIds();
}
