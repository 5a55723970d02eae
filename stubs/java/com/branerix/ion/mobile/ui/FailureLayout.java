// Stand-in for the platform's failure view: a message, its details and a retry, hidden until a failure.
package com.branerix.ion.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class FailureLayout extends LinearLayout {

    private final TextView message, details;
    private final Button retry;

    /**
     * This stub builds plain message, details and Retry views in code, and it stays GONE until
     * showError is called.
     */
    public FailureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        if (getBackground() == null)
            setBackgroundColor(Color.WHITE);
        message = new TextView(context);
        details = new TextView(context);
        retry = new Button(context);
        retry.setText("Retry");
        addView(message);
        addView(details);
        addView(retry);
        setVisibility(GONE);
    }

    /** Shows the failure; Retry hides it and runs retry. */
    public void showError(int messageRes, String details, Function0<Unit> retry) {
        message.setText(messageRes);
        this.details.setText(details);
        this.retry.setOnClickListener(v -> {
            setVisibility(GONE);
            retry.invoke();
        });
        setVisibility(VISIBLE);
    }
}
