/*
 * Shows a two-button alert dialog whose title, message and button labels are passed through
 * fragment arguments by newInstance and read back in onCreateDialog. Each button gets the listener
 * set for it, or else a default listener that only dismisses the dialog. A listener must be set
 * before the dialog is built, because onCreateDialog reads the getters once.
 */
package com.belrivan.wjpet.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.R;

public class ComDialog2 extends DialogFragment {
    private DialogInterface.OnClickListener mPositiveListener, mNegativeListener;
    private DefaultListener mDefaultListener;

    /**
     * The strings go into the arguments bundle rather than into fields, so the framework can hand
     * them back when it rebuilds the fragment; null values are stored as they are.
     */
    public static ComDialog2 newInstance(String title, String message, String positiveText, String negativeText) {
        ComDialog2 comDialog = new ComDialog2();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positiveText", positiveText);
        bundle.putString("negativeText", negativeText);
        comDialog.setArguments(bundle);

        return comDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here so that the getters have a fallback by the time onCreateDialog runs, which
        // comes after attach.
        mDefaultListener = new DefaultListener();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle bundle = getArguments();
        builder.setTitle(bundle.getString("title"));
        builder.setMessage(bundle.getString("message"));

        String positiveBtnText;
        // A null positiveText and an empty one both fall back to the com_confirm string resource.
        if (StringUtils.isEmpty(bundle.getString("positiveText"))) {
            positiveBtnText = getString(R.string.com_confirm);
        } else {
            positiveBtnText = bundle.getString("positiveText");
        }
        builder.setPositiveButton(positiveBtnText, getPositiveListener());

        // Same rule as the positive button, with com_cancel as the fallback label.
        builder.setNegativeButton(StringUtils.isEmpty(bundle.getString("negativeText")) ?
                getString(R.string.com_cancel) : bundle.getString("negativeText"), getNegativeListener());

        return builder.create();
    }

    public DialogInterface.OnClickListener getPositiveListener() {
        return mPositiveListener == null ? mDefaultListener : mPositiveListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        mPositiveListener = positiveListener;
    }

    public DialogInterface.OnClickListener getNegativeListener() {
        return mNegativeListener == null ? mDefaultListener : mNegativeListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        mNegativeListener = negativeListener;
    }

    class DefaultListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The null check covers a callback that arrives without a dialog to close.
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
        }
    }
}
