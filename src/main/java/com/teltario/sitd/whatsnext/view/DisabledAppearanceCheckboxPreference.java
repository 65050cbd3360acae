/*
 * Lets a check box preference look disabled while clicks still reach it. setEnabledAppearance
 * stores the look and calls notifyChanged so the row is rebound. onBindView then sets that state
 * on every view of the row, and onClick toggles only in the enabled look, else calls the listener.
 */
package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A check box that can look disabled while it still takes clicks: in that state a click goes to
 * its listener instead of toggling the box.
 */
public class DisabledAppearanceCheckboxPreference extends CheckBoxPreference {

    public interface OnDisabledCheckBoxClickListener {
        void onDisabledCheckBoxClicked();
    }

    private boolean enabledAppearance = true;
    private OnDisabledCheckBoxClickListener onDisabledClick;

    public DisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledAppearance(boolean enabled) {
        enabledAppearance = enabled;
        notifyChanged();
    }

    public void setOnClickOnDisabledStateListener(OnDisabledCheckBoxClickListener listener) {
        onDisabledClick = listener;
    }

    @Override
    protected void onClick() {
        // In the disabled look the box is never toggled, and with no listener set the click is
        // simply dropped.
        if (enabledAppearance) {
            super.onClick();
        } else if (onDisabledClick != null) {
            onDisabledClick.onDisabledCheckBoxClicked();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        setAppearance(view);
    }

    /**
     * Recurses through the whole row, so the title, summary and box share the state, not only the
     * outer layout.
     */
    private void setAppearance(View view) {
        view.setEnabled(enabledAppearance);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAppearance(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
