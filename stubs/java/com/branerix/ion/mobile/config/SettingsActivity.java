// Stand-in for the platform's settings screen: the connection config is entered as JSON text.
package com.branerix.ion.mobile.config;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import lib.mobile.core.base.app.AppState;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText field = new EditText(this);
        field.setHint("Connection config (JSON)");
        Button save = new Button(this);
        save.setText(action());
        // This stub checks only that the text parses as JSON; any readable JSON object is saved as
        // the connection, with no check of its keys.
        save.setOnClickListener(v -> {
            if (((AppState) getApplication()).saveConnection(field.getText().toString())) {
                setResult(RESULT_OK);
                finish();
            } else {
                field.setError("Unreadable JSON");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(field);
        layout.addView(save);
        setContentView(layout);
    }

    /** The save button's text. */
    protected String action() {
        return "Save";
    }
}
