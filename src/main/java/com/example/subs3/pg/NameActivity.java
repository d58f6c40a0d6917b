/*
 * Shows a counter with a suffix on screen. Each button tap calls NameViewModel.next(), and an
 * observer on the model's derived keked stream writes the new text into the text view.
 */
package com.example.subs3.pg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.subs3.R;

public class NameActivity extends AppCompatActivity {
    private NameViewModel model;
    Button btn;
    TextView tw;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pg);

        btn = findViewById(R.id.button2);
        tw = findViewById(R.id.textView);
        // ViewModelProviders ties the model to this activity, so the same instance and its count
        // survive a configuration change such as rotation.
        model = ViewModelProviders.of(this).get(NameViewModel.class);
        Observer<String> obm = new Observer<String>() {
            @Override
            public void onChanged(String s) {
                tw.setText(s);
            }
        };
        // The observer is bound to this activity's lifecycle. Since currentName starts with no
        // value, the text changes only after the first tap.
        model.keked.observe(this, obm);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.next();
            }
        });
    }
}
