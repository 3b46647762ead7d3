/*
 * Edit-text preference whose dialog opens only from an arrow widget in its row, not from a click
 * on the row. When the dialog closes with blank input, the field is reset to the default value
 * that onGetDefaultValue captured from the preference's XML attributes, before the base class
 * handles the result.
 */
package com.telvatec.treadmill.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.telvatec.treadmill.R;

public class HftEditTextPreference extends EditTextPreference {

    /**
     * Set by onGetDefaultValue while the preference is inflated. It stays null when no default is
     * declared.
     */
    private String defaultValue;

    public HftEditTextPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor installs the arrow layout, whose view with id arrow_widget is looked
        // up in onBindView.
        setWidgetLayoutResource(R.layout.arrow_widget);
    }

    public HftEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.arrow_widget);
    }

    public HftEditTextPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.arrow_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // the row itself is not clickable, only the arrow opens the dialog
        view.setClickable(false);
        View arrowView = view.findViewById(R.id.arrow_widget);
        // register a click listener on the arrow
        if (arrowView != null) {
            arrowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Dialog dialog = getDialog();
                    // if the dialog is already showing, we don't call
                    // showDialog()
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    // Passing null opens the dialog with no saved state to restore.
                    showDialog(null);

                }
            });
        }
    }

    /**
     * Left empty so that a tap on the row does nothing. The arrow listener is the only way to open
     * the dialog.
     */
    @Override
    protected void onClick() {
    }

//zh_tag 对话框关闭，输入为空时恢复默认值
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        EditText editText = getEditText();
        String enteredText = editText.getText().toString().trim();
        // Input is trimmed first, so all-space input also counts as empty.
        if (enteredText.isEmpty()) {
            // This runs before super.onDialogClosed, so on a positive close the restored default
            // is the value that gets saved. With no default declared, the field is set to empty
            // text.
            editText.setText(defaultValue);
        }
        super.onDialogClosed(positiveResult);
    }

//zh_tag 读取并记住默认值
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Remembers the XML default for later use in onDialogClosed, and still returns it to the
        // framework.
        defaultValue = (String) super.onGetDefaultValue(a, index);
        return defaultValue;
    }

}
