/*
 * Shows a countdown to the end of a sale on a button, refreshed once a second. makeOfferTimeString
 * turns a seconds-left source into HH:MM:SS strings, or an empty string once time is up. onStart
 * subscribes to it with Trial.timeUntilSaleEnds and switches the text to the offer-ended message
 * when the string is empty. The caller owns the returned Disposable and must dispose it to stop
 * the ticking.
 */
package ru.prinoto.stickman.widgets;

import ads.Trial;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.lansatro.animation2.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class SaleOfferButton extends Button {

    long TEST = 500;

    public interface ITimeProvider {
        long secondsLeft();
    }

    public static Observable<String> makeOfferTimeString(ITimeProvider timeProvider) {
        // Emits at once and then every second; each tick re-reads the remaining time instead of
        // counting down locally.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .repeatUntil(() ->  timeProvider.secondsLeft() == 0)
                .map(tick -> {
                    long secondsLeft = timeProvider.secondsLeft();

                    if (secondsLeft == 0) {
                        return "";
                    }

                    // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds, shown as
                    // 01:02:05; hours are not capped, so 90000 seconds reads 25:00:00.
                    long hours = secondsLeft / 3600;
                    long mins = (secondsLeft % 3600) / 60;
                    long secs = (secondsLeft % 3600) % 60;

                    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);
                });
    }

    public SaleOfferButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Disposable onStart() {
        // Updates move to the main thread before setText; the offer string is a format into which
        // the time is substituted.
        return makeOfferTimeString(Trial::timeUntilSaleEnds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> {
                    if (TextUtils.isEmpty(time)) {
                        setText(getContext().getString(R.string.offer_ended));
                    } else {
                        setText(String.format(Locale.getDefault(), getContext().getString(R.string.offer), time));
                    }
                });
    }
}
