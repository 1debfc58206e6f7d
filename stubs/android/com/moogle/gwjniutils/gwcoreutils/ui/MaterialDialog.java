// Stand-in for the SDK's dialog, which can't be had here: the members KBDRMServiceImpl calls, over
// an android.app.AlertDialog whose negative button runs the given listener.
package com.moogle.gwjniutils.gwcoreutils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {
    private final AlertDialog mDialog;

    public MaterialDialog(Activity activity) {
        mDialog = new AlertDialog.Builder(activity).create();
    }

    public MaterialDialog setTitle(String title) {
        mDialog.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        mDialog.setMessage(message);
        return this;
    }

    public MaterialDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(mDialog.getButton(which));
            }
        });
        return this;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        mDialog.show();
    }
}
