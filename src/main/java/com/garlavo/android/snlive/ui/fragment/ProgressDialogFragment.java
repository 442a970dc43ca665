/*
 * Shows a progress dialog whose message resource and cancelable flag are packed into the fragment
 * arguments by newInstance and read back once the view exists. onCreateView inflates the layout,
 * and onViewCreated then hands the view to initComponent, which fills in the message text and
 * applies the cancelable flag.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;

public class ProgressDialogFragment extends SNLiveBaseDialogFragment {

    public static final String FRAGMENT_TAG = "progress_dialog_fragment";

    /**
     * Defaults to a dialog the user can cancel.
     */
    public static ProgressDialogFragment newInstance(int msgId) {
        return newInstance(msgId, true);
    }

    public static ProgressDialogFragment newInstance(int msgId, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE), msgId);
        args.putBoolean(Extras.key(K.PROGRESS_DIALOG.CANCELABLE), cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getDialogFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponent(view);
    }

    private void initComponent(View view) {
        Bundle args = getArguments();
        if (args != null) {
            final boolean cancelable;

            // A missing message key reads as 0, and an id that is not above 0 leaves the message
            // view as the layout defines it, so 0 means no message.
            int msgId = args.getInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE));
            if (msgId > 0) {
                final String message = getActivity().getString(msgId);

                // An empty string resource hides the view with GONE instead of leaving a blank
                // line.
                boolean hasMessage = message != null && message.length() > 0;
                TextView msg = (TextView) view.findViewById(R.id.message);
                msg.setText(message);
                msg.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
            }

            // Defaults to true when the key is absent; with no arguments at all, setCancelable is
            // never called here.
            cancelable = args.getBoolean(Extras.key(K.PROGRESS_DIALOG.CANCELABLE), true);
            setCancelable(cancelable);
        }
    }
}
