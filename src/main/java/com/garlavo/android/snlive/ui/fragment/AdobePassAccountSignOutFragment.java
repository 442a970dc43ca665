/*
 * Signs the user out of Adobe Pass behind a non-cancelable progress dialog. The logout starts as
 * soon as the view is created. Its listener clears the stored account on success or shows a long
 * error toast on failure, and both outcomes post an AccountEvent and dismiss the dialog.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogout;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.event.AccountEvent;

import de.greenrobot.event.EventBus;

public class AdobePassAccountSignOutFragment extends ProgressDialogFragment {

    public static AdobePassAccountSignOutFragment newInstance() {
        final AdobePassAccountSignOutFragment f = new AdobePassAccountSignOutFragment();

        final Bundle args = new Bundle();
        args.putInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE), R.string.SIGNOUT_LOADING);
        args.putBoolean(Extras.key(K.PROGRESS_DIALOG.CANCELABLE), false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SNLiveAdobepassAccount.getInstance().logout(mAdobeLogoutListener);
    }

    private AdobeListenerLogout mAdobeLogoutListener = new AdobeListenerLogout() {
        @Override
        public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
            // Failure keeps the account stored in CustomData, unlike onSuccess.
            Toast.makeText(AdobePassAccountSignOutFragment.this.getActivity(), R.string.ADOBEPASS_COMMON_ERROR_RELANUCH, Toast.LENGTH_LONG).show();
            EventBus.getDefault().post(new AccountEvent());
            dismissAllowingStateLoss();
        }

        @Override
        public void onSuccess() {
            // The account is cleared before the event goes out, so subscribers see the signed-out
            // state.
            CustomData.getCurrentInstance().setAccount(null);
            EventBus.getDefault().post(new AccountEvent());
            dismissAllowingStateLoss();
        }
    };

}
