package ru.prinoto.stickman;

import com.lansatro.commons.utils.UIUtils;

import io.reactivex.functions.Consumer;

/**
 * The error end of a background task whose failure the user only needs to hear about: logged,
 * and a short error toast.
 */
public class ErrorConsumer implements Consumer<Throwable> {

    public ErrorConsumer(int kind) {
    }

    @Override
    public void accept(Throwable e) {
        UIUtils.unknownError(e);
    }
}
