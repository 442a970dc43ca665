/*
 * A sign-in prompt dialog with two choices: "look around" closes it, and "sign in" opens an
 * account screen and then closes it. The account activity is chosen at click time from
 * `AdobePassManager.usingAdobePass()`. Clicks arrive through `onClickBoundView` for the two views
 * bound in `initComponent`.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.ui.activity.AccountActivity;
import com.garlavo.android.snlive.ui.activity.AdobePassAccountActivity;

public class SignInDialogFragment extends SNLiveBaseDialogFragment {

    public static final String FRAGMENT_TAG = "sign_in_dialog_fragment";

    @Override
    public String getDialogFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponent(view);
    }

    private void initComponent(View view) {
        bindOnClickListener(view, R.id.look_around);
        bindOnClickListener(view, R.id.sign_in);
    }

    @Override
    protected void onClickBoundView(View view, int id) {
        // Ids other than the two bound views fall through without action.
        switch (id) {
            case R.id.look_around: {
                dismiss();
                break;
            }
            case R.id.sign_in: {
                final Class<?> cls;
                // Checked on each click, so the current setting picks `AdobePassAccountActivity`
                // or `AccountActivity`.
                if (AdobePassManager.getInstance().usingAdobePass()) {
                    cls = AdobePassAccountActivity.class;
                } else {
                    cls = AccountActivity.class;
                }
                final Intent intent = new Intent(getActivity(), cls);
                startActivity(intent);
                // Dismisses after starting the activity, so the prompt does not remain behind the
                // account screen.
                dismiss();
                break;
            }
        }
    }
}
