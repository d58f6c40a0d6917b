/*
 * Loads the onion through the repository on each call and throws IllegalStateException with the id
 * when none is found, so callers get a failure instead of null.
 */
package ju;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.prinoto.stickman.editor2.data.OnionRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.Onion;

/**
 * Loads a saved onion by id.
 */
public class OnionLoader implements Callable<Onion> {

    private final Context mContext;
    private final long mId;

    public OnionLoader(Context context, long id, int kind) {
        mContext = context;
        mId = id;
    }

    @Override
    public Onion call() {
        Onion onion = new OnionRepositoryImpl(mContext).loadOnion(mId);
        if (onion == null) {
            throw new IllegalStateException("No onion " + mId);
        }
        return onion;
    }
}
