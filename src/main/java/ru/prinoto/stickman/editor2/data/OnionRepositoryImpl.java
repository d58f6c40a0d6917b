/*
 * Keeps an Onion, a bitmap with x and y padding, through the onion DAO of BonesDatabase, turning
 * the bitmap into PNG bytes and back with BonePictureRepositoryImpl's helpers. Every call runs
 * synchronously on the caller's thread.
 */
package ru.prinoto.stickman.editor2.data;

import android.content.Context;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.db.BonesDatabase;
import ru.prinoto.stickman.editor2.data.db.OnionDTO;
import ru.prinoto.stickman.editor2.skeleton.IOnionRepository;
import ru.prinoto.stickman.editor2.skeleton.Onion;

public class OnionRepositoryImpl implements IOnionRepository {

    private BonesDatabase mBonesDatabase;
    private OnionMapper mOnionMapper = new OnionMapper();

    public OnionRepositoryImpl(Context ctx) {
        mBonesDatabase = BonesDatabase.build(ctx);
    }

    @Override
    public long saveOnion(@Nonnull Onion onion) {
        // Erases stored onions before each insert, then returns the value of the DAO insert.
        clean();
        OnionDTO dto = mOnionMapper.reverseMap(onion);
        return mBonesDatabase.onionDao().insert(dto);
    }

    @Override
    public Onion loadOnion(long id) {
        OnionDTO dto = mBonesDatabase.onionDao().loadOnion(id);
        return mOnionMapper.map(dto);
    }

    @Override
    public void clean() {
        mBonesDatabase.onionDao().eraseOnion();
    }

    /**
     * Reuses BonePictureRepositoryImpl's PNG helpers for the bitmap and copies both paddings
     * unchanged.
     */
    static class OnionMapper implements ISimpleMapper<OnionDTO, Onion> {

        @Override
        public Onion map(@Nonnull OnionDTO input) {
            return new Onion(BonePictureRepositoryImpl.toBitmap(input.bm), input.xpad, input.ypad);
        }

        @Override
        public OnionDTO reverseMap(@Nonnull Onion input) {
            OnionDTO dto = new OnionDTO();
            dto.bm = BonePictureRepositoryImpl.toBytes(input.bm);
            dto.xpad = input.xpad;
            dto.ypad = input.ypad;
            return dto;
        }
    }
}
