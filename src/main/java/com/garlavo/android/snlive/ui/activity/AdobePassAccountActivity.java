/*
 * Hosts an AdobePassFragment for signing in and finishes the activity when authorization success
 * is reported. Back navigation, from either the device back key or the cancel button, is offered
 * to the fragment first. The activity falls back to its own behavior only when the fragment
 * returns false. On an authorization failure the fragment is logged out and an error alert is
 * shown.
 */
package com.garlavo.android.snlive.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.ui.fragment.AccountSubscriptionFragment;
import com.garlavo.android.snlive.ui.fragment.AdobePassFragment;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;

public class AdobePassAccountActivity extends SNLiveBaseActivity implements AccountSubscriptionFragment.EventsListener {

    /**
     * Set in initComponent during onCreate. The back, cancel and failure handlers all dereference
     * it, so they depend on onCreate having run.
     */
    private AdobePassFragment mAdobePassFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The phone theme has to be applied before super.onCreate and setContentView to take
        // effect.
        if (DeviceManager.getInstance().isPhone()) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initComponent();
    }

    @Override
    public void onBackPressed() {
        if (!mAdobePassFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAuthorizeSuccess() {
        finish();
    }

    @Override
    public void onAuthorizeFailed() {
        submit(new Runnable() {
            @Override
            public void run() {
                // Logging out in the fragment first puts it back in a signed-out state before the
                // error alert with a single OK button appears.
                mAdobePassFragment.logout();
                SNLiveDialogUtil.showAlertDialog(AdobePassAccountActivity.this,
                        getString(R.string.COMMON_DIALOG_TITLE_ERROR),
                        getString(R.string.SIGN_IN_FAILED),
                        new String[]{getString(R.string.COMMON_DIALOG_BUTTON_OK)});
            }
        });
    }

    @Override
    protected void onClickBoundView(View view, int id) {
        switch (id) {
            case R.id.sign_in_cancel :
                // The same test as onBackPressed: the fragment handles the step if it can,
                // otherwise the activity closes.
                if (!mAdobePassFragment.onBackPressed()) {
                    finish();
                }
                break;
            case R.id.sign_in_close :
                finish();
                break;
        }
    }

    private void initComponent() {
        bindOnClickListener(R.id.sign_in_cancel);
        bindOnClickListener(R.id.sign_in_close);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A new fragment replaces the container on every onCreate, so after recreation this field
        // points at the new fragment and not at a restored one.
        mAdobePassFragment = new AdobePassFragment();
        fragmentTransaction.replace(R.id.fragment_container, mAdobePassFragment);
        fragmentTransaction.commit();
    }

}
