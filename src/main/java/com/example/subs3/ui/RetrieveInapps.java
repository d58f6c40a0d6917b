/*
 * Activity without a layout that adds the application's BillingClientLifecycle as an observer of
 * its own lifecycle and creates a BillingViewModel. Its only effect comes from those two objects
 * reacting to this activity's lifecycle events and to the view model's construction.
 */
package com.example.subs3.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.example.subs3.SubApp;
import com.example.subs3.billingv3.core.BillingClientLifecycle;

public class RetrieveInapps extends FragmentActivity {

    private static final String TAG = "QUERY";
    private BillingClientLifecycle billingClientLifecycle;
    private BillingViewModel billingViewModel;
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingClientLifecycle = ((SubApp) getApplication()).getBillingClientLifecycle();
        getLifecycle().addObserver(billingClientLifecycle);


        // Creating the view model binds the shared details LiveData to this activity's scope.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
    }
}
