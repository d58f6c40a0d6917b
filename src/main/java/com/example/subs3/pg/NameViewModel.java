/*
 * Counts taps: next() publishes the count as text, and keked appends "kek" to each published value
 * for display.
 */
package com.example.subs3.pg;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

public class NameViewModel extends ViewModel {
    private MutableLiveData<String> currentName = new MutableLiveData<>();

    int count = 0;
    public MutableLiveData<String> getCurrentName() {
        return currentName;
    }
    public void next() {
        // Post-increment publishes the old value: the first call gives "0", then "1", and so on.
        currentName.setValue(count++ + "");
    }

    void kek() {
    }

    /**
     * Each new name yields an already-set LiveData, so the first tap shows "0kek".
     */
    public LiveData<String> keked = Transformations.switchMap(currentName, name -> {
        MutableLiveData<String> resLiveData = new MutableLiveData<>();
        resLiveData.setValue(name + "kek");
        return resLiveData;
    });
}
