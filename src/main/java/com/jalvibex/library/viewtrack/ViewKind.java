package com.jalvibex.library.viewtrack;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.util.gui.ViewUtils;

/**
 * What a registered view is for the keyboard: a password field, a view that raises the keyboard
 * (a text field or a group holding one), or neither.
 */
public enum ViewKind {
    None,
    PasswordEdit,
    EditContainer;

    public static ViewKind classify(View view, boolean isWebView) {
        if (isWebView) {
            return None;
        }
        if (view instanceof EditText) {
            return isPassword((EditText) view) ? PasswordEdit : EditContainer;
        }
        return ViewUtils.getViewOfType(view, EditText.class) != null ? EditContainer : None;
    }

    private static boolean isPassword(EditText editText) {
        int type = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }
}
