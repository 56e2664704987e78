/*
 * Callback through which a dialog reports its type, request and result codes, and entered text.
 */
package com.nornetor.utilities;

public interface DialogResultListener {
    enum DialogType {
        DIALOG_TYPE_PASSWORD,
        DIALOG_TYPE_YESNO
    }

    public void onDialogResult(DialogType dialogType, int requestCode, int resultCode, String userText);
}
