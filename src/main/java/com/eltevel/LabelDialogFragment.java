/*
 * Shows a number entry dialog for choosing an index capped at a maximum, and hands the result to
 * the hosting MainActivity. newInstance stores the starting index and the cap in the arguments,
 * and onCreate reads them back. onCreateDialog fills the box from saved text or the starting
 * index. OK and the keyboard's Done action both run setIndex and then dismiss.
 */
package com.eltevel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class LabelDialogFragment extends DialogFragment {

    private static final String MAX = "max";
    private static final String CURRENT_INDEX = "current_index";

    int currentIndex;
    int max;

    private EditText mLabelBox;

    public static LabelDialogFragment newInstance(int currentIndex, int max) {
        Bundle args = new Bundle();
        args.putInt(CURRENT_INDEX, currentIndex);
        args.putInt(MAX, max);
        LabelDialogFragment fragment = new LabelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to 0, so a fragment built without newInstance caps every entry at
        // 0.
        max = getArguments().getInt(MAX, 0);
        currentIndex = getArguments().getInt(CURRENT_INDEX, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw text, so a half-typed value comes back as typed after recreation; this is
        // a different bundle from the arguments, so sharing the key does not clash.
        if (mLabelBox != null)
            outState.putString(CURRENT_INDEX, mLabelBox.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // the saved state holds the box text as a string
        String text = savedInstanceState != null ? savedInstanceState.getString(CURRENT_INDEX) :
                String.valueOf(args.getInt(CURRENT_INDEX));

        FragmentActivity activity = getActivity();

        mLabelBox = new EditText(activity);
        mLabelBox.setOnEditorActionListener(new ImeDoneListener());
        mLabelBox.setSingleLine();
        mLabelBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        mLabelBox.setText(text);
        // Selecting everything lets the first keystroke replace the prefilled value.
        mLabelBox.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(mLabelBox)
                .setPositiveButton(R.string.set, new OkListener())
                .setNegativeButton(R.string.cancel, new CancelListener())
                .setMessage(R.string.change_wallpaper_index_message)
                .create();

        // Opens the soft keyboard with the dialog; getWindow can return null, hence the check.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    private class CancelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    }

    private class OkListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            setIndex();
            dismiss();
        }
    }

    private class ImeDoneListener implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView ignored, int actionId, KeyEvent event) {
            // Only Done is consumed; returning false leaves other actions to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setIndex();
                dismiss();
                return true;
            }
            return false;
        }
    }

    /**
     * Falls back to the starting index when the text is not a whole number, caps it at max, and
     * passes one less to the activity. With max 50, typing 70 sends 49; with a starting index of 5
     * and an empty box, a toast shows and 4 is sent. The cast requires a MainActivity host.
     */
    private void setIndex() {
        int index = currentIndex;
        try {
            index = Integer.valueOf(mLabelBox.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), getString(R.string.error_message_wrong_number), Toast.LENGTH_SHORT).show();
        }

        if (index > max)
            index = max;

        ((MainActivity) getActivity()).onIndexChanged(index-1);
    }
}
