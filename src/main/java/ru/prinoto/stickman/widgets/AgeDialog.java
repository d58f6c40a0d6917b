/*
 * Decides whether the user counts as an adult, asking for a birthday when needed and storing the
 * age in whole years under "userAge". ensureAge answers at once when the check is off for this
 * build or region, or when an age is already stored. Otherwise it shows an explanation dialog
 * whose dismissal opens a date picker. The callback fires only after a birthday more than three
 * years back has been saved. A stored 0 means the age is unknown.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.Calendar;
import java.util.Locale;

import javax.annotation.Nonnull;

public class AgeDialog {

    /**
     * Ages of 13 and up count as adult.
     */
    private static final int ADULT_AGE = 13;

    public interface OnAgeDecided {

        public void onAgeEnsured(boolean allowed);
    }

    public enum AGE {
        NOT_SPECIFIED,
        CHILD,
        ADULT
    }

    public static void ensureAge(@Nonnull Activity activity, @Nonnull OnAgeDecided onAgeDecided) {
        if (shouldCheckAge()) {
            if (getAge() == AGE.NOT_SPECIFIED) {
                show(activity, onAgeDecided);
                Analytics2.event("age_ask");
            } else {
                onAgeDecided.onAgeEnsured(getAge() == AGE.ADULT);
            }
        } else {
            onAgeDecided.onAgeEnsured(true);
        }
    }

    public static AGE getAge() {
        // The default of 0 stands for unset, and any positive stored age is classified against
        // ADULT_AGE.
        int age = PrefUtils.getInt("userAge", 0);
        if (age == 0) {
            return AGE.NOT_SPECIFIED;
        } else {
            return age >= ADULT_AGE ? AGE.ADULT : AGE.CHILD;
        }
    }

    /**
     * Returns true when the check is off, even if no age is stored.
     */
    public static boolean isAdult() {
        return !shouldCheckAge() || AgeDialog.getAge() == AGE.ADULT;
    }

    /**
     * onAgeDecided may be null, in which case the age is saved without a callback.
     */
    public static void setBirthday(@Nonnull final Activity activity, final OnAgeDecided onAgeDecided) {
        DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar today = Calendar.getInstance();

            // Whole years by calendar date, counting the birthday itself. A future date gives 0.
            int years = today.get(Calendar.YEAR) - year;
            // Subtracts one year when this year's birthday is still ahead; a birthday falling one
            // day after today, thirteen calendar years back, gives 12.
            if (today.get(Calendar.MONTH) < monthOfYear
                    || (today.get(Calendar.MONTH) == monthOfYear && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
                years--;
            }
            if (years < 0) {
                years = 0;
            }
            // Ages 0 to 3 are rejected with the explanation toast. Nothing is saved and no
            // callback fires.
            if (years <= 3) {
                UIUtils.niceToast(R.string.age_request_summary, UIUtils.TOAST_KIND.INFO);
            } else {
                PrefUtils.writeInt("userAge", years);
                UIUtils.niceToast(String.format(Locale.getDefault(), activity.getString(R.string.age_request_set), years), UIUtils.TOAST_KIND.SUCCESS);
                if (onAgeDecided != null) {
                    onAgeDecided.onAgeEnsured(getAge() == AGE.ADULT);
                }
                Analytics2.event("age_set_" + (getAge() == AGE.ADULT ? "adult" : "kid"));
            }
        };

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, and the year picker comes first.
        DatePickerDialog dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Limits the pickable years to between 1930 and the current year.
        dpd.setYearRange(1930, calendar.get(Calendar.YEAR));
        dpd.setCancelText("");
        dpd.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
        dpd.showYearPickerFirst(true);
        // The activity must be a FragmentActivity, because the cast throws otherwise.
        dpd.show(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), "agePicker");
    }

    /**
     * Turned off for some build types, and otherwise turned on only when the country is the USA or
     * unknown.
     */
    private static boolean shouldCheckAge() {
        if (BuildType.isAmazon() || BuildType.isDev() || BuildType.isHuaweiFree()) {
            return false;
        }

        return CountryPolicy.isUSA() || CountryPolicy.isUnknown();
    }

    private static void show(@Nonnull final Activity activity, final OnAgeDecided onAgeDecided) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.age_request_title)
                .content(R.string.age_request_summary)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .neutralColor(activity.getResources().getColor(com.lansatro.commons.R.color.light_grey))
                .neutralText(R.string.privacy_policy)
                .onNeutral((materialDialog, dialogAction) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://goo.gl/evAuLs"));
                    EnvUtils.startActivitySafely(activity, i);
                })
                .build();
        // Every dismissal of this dialog leads on to the birthday picker.
        dialog.setOnDismissListener(dialogInterface -> {
                    // ask for the birthday once the dialog is dismissed
                    setBirthday(activity, onAgeDecided);
                });
        dialog.show();
    }
}
