/*
 * A no-title dialog fragment whose title, message and up to three buttons are configured through
 * setters before showing. The setters only record values in a DialogInfo; onActivityCreated
 * applies them to the inflated layout once, so later setter calls have no visible effect. Button
 * clicks are mapped to BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL and sent to one shared
 * OnClickListener. Cancel and dismiss events are forwarded to an optional OnCancelListener.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlavo.android.snlive.R;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * These match the values of the platform DialogInterface button constants.
     */
    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_NEUTRAL = -3;

    private OnClickListener mListener;

    private OnCancelListener mCancelListener;

    private int warning_bad_tag;

    private int warning_refine_code_use_snlive_base_dialog_fragment;

    private DialogInfo mDialogInfo = new DialogInfo();

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener was ever set through setAlertDialogButton.
            if (mListener != null) {
                switch (v.getId()) {
                    case R.id.dialog_ok:
                        mListener.onClick(AlertDialogFragment.this, BUTTON_POSITIVE);
                        break;
                    case R.id.dialog_neutral:
                        mListener.onClick(AlertDialogFragment.this, BUTTON_NEUTRAL);
                        break;
                    case R.id.dialog_cancel:
                        mListener.onClick(AlertDialogFragment.this, BUTTON_NEGATIVE);
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE is the inherited DialogFragment constant; the layout draws its own title
        // view instead.
        setStyle(AlertDialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alert_dialog, container, false);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initComponent();
    }

    public void setOnCancelListener(OnCancelListener l) {
        mCancelListener = l;
    }

    public void setAlertDialogTitle(int titleID) {
        mDialogInfo.titleID = titleID;
    }

    public void setAlertDialogTitle(String title) {
        mDialogInfo.title = title;
    }

    public void setAlertDialogTitleVisibile(boolean visibile) {
        mDialogInfo.titleVisibile = visibile;
    }

    public void setAlertDialogMessage(String message) {
        mDialogInfo.message = message;
    }

    public void setAlertDialogMessage(int messageId) {
        mDialogInfo.messageID = messageId;
    }

    /**
     * whichButton picks the slot, and message is a string resource id; 0 keeps that button hidden.
     * The listener is shared, so each call replaces the previous one. For example, setting
     * BUTTON_POSITIVE with listener A and then BUTTON_NEGATIVE with B routes both buttons to B. An
     * unknown whichButton still replaces the listener but sets no text.
     */
    public void setAlertDialogButton(int whichButton, int message, OnClickListener listener) {
        mListener = listener;

        switch (whichButton) {
            case BUTTON_POSITIVE:
                mDialogInfo.positiveButtonID = message;
                break;
            case BUTTON_NEGATIVE:
                mDialogInfo.negativeButtonID = message;
                break;
            case BUTTON_NEUTRAL:
                mDialogInfo.neturalButtonID = message;
                break;
        }
    }

    /**
     * show the dialog fragment in given fragment mamanger.
     * @param manager the fragment manager
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            // A cancelled dialog is also dismissed, so an OnCancelListener receives onCancelDialog
            // followed by onDismissDialog.
            mCancelListener.onCancelDialog(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCancelListener != null) {
            mCancelListener.onDismissDialog(this);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    private void initComponent() {
        final View rootView = getView();

        TextView mTitle = (TextView)rootView.findViewById(R.id.title);
        // The title and its divider share one visibility flag. A resource id takes precedence over
        // the string; -1 means no id, and with neither set, the layout's own text stays.
        mTitle.setVisibility(mDialogInfo.titleVisibile ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.title_divider).setVisibility(mDialogInfo.titleVisibile ? View.VISIBLE : View.GONE);
        if (mDialogInfo.titleID != -1) {
            mTitle.setText(mDialogInfo.titleID);
        } else if (mDialogInfo.title != null) {
            mTitle.setText(mDialogInfo.title);
        }

        TextView mMessage = (TextView)rootView.findViewById(R.id.message);
        if (mDialogInfo.messageID != -1) {
            mMessage.setText(mDialogInfo.messageID);
        } else if (mDialogInfo.message != null) {
            mMessage.setText(mDialogInfo.message);
        }

        Button mDialogOK = (Button)rootView.findViewById(R.id.dialog_ok);
        // Each button starts hidden and is labelled, wired and shown only when its resource id is
        // non-zero.
        mDialogOK.setVisibility(View.GONE);
        if (mDialogInfo.positiveButtonID != 0) {
            mDialogOK.setText(mDialogInfo.positiveButtonID);
            mDialogOK.setOnClickListener(mOnClickListener);
            mDialogOK.setVisibility(View.VISIBLE);
        }

        Button mDialogCancel = (Button)rootView.findViewById(R.id.dialog_cancel);
        mDialogCancel.setVisibility(View.GONE);
        if (mDialogInfo.negativeButtonID != 0) {
            mDialogCancel.setText(mDialogInfo.negativeButtonID);
            mDialogCancel.setOnClickListener(mOnClickListener);
            mDialogCancel.setVisibility(View.VISIBLE);
        }

        Button mDialogNeutral = (Button)rootView.findViewById(R.id.dialog_neutral);
        mDialogNeutral.setVisibility(View.GONE);
        if (mDialogInfo.neturalButtonID != 0) {
            mDialogNeutral.setText(mDialogInfo.neturalButtonID);
            mDialogNeutral.setOnClickListener(mOnClickListener);
            mDialogNeutral.setVisibility(View.VISIBLE);
        }

        // The whole button row is hidden when all three ids are 0, as in a message-only dialog.
        rootView.findViewById(R.id.button_container).setVisibility((mDialogInfo.positiveButtonID != 0
                || mDialogInfo.negativeButtonID != 0 || mDialogInfo.neturalButtonID != 0)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Title and message ids default to -1 to mark them unset, while button ids default to 0, which
     * initComponent treats as no button.
     */
    private class DialogInfo {

        boolean titleVisibile = true;

        String title = null;
        String message = null;

        int titleID = -1;
        int messageID = -1;

        int positiveButtonID;
        int negativeButtonID;
        int neturalButtonID;
    }

    public interface OnClickListener {
        public void onClick(DialogFragment dialogFragment, int which);
    }

    public interface OnCancelListener {
        public void onCancelDialog(DialogFragment dialogFragment);

        public void onDismissDialog(DialogFragment alertDialogFragment);
    }
}
