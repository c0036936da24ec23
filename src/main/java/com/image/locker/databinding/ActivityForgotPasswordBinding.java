/*
 * Inflates activity_forgot_password once and keeps its root and three of its views in final
 * fields. A screen calls inflate, passes getRoot to setContentView, then uses emailMessage,
 * invalidEmail and sendPin without further lookups.
 */
package com.image.locker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.image.locker.R;

/**
 * View binding of activity_forgot_password, written as Gradle would generate it.
 */
public final class ActivityForgotPasswordBinding {
    private final View rootView;
    public final TextView emailMessage;
    public final TextView invalidEmail;
    public final Button sendPin;

    private ActivityForgotPasswordBinding(View rootView) {
        this.rootView = rootView;
        emailMessage = rootView.findViewById(R.id.email_message);
        invalidEmail = rootView.findViewById(R.id.invalid_email);
        sendPin = rootView.findViewById(R.id.send_pin);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityForgotPasswordBinding inflate(LayoutInflater inflater) {
        // No parent is given, so layout attributes on the root are ignored until the caller
        // attaches it.
        return new ActivityForgotPasswordBinding(inflater.inflate(R.layout.activity_forgot_password, null, false));
    }
}
