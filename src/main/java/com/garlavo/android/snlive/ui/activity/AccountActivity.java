/*
 * Runs a sign-in flow as fragments in a single container: a provider list first, then a sign-in
 * fragment for the chosen MVPD, then a subscription dialog once sign-in succeeds. The activity
 * receives callbacks from all three fragments and moves between them by pushing onto or popping
 * the fragment back stack. Only the sign-in step is added to the back stack, so one pop returns to
 * the provider list. The flow ends when authorization succeeds or the user presses close.
 */
package com.garlavo.android.snlive.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.ui.fragment.AccountSignInFragment;
import com.garlavo.android.snlive.ui.fragment.AccountSignInProviderFragment;
import com.garlavo.android.snlive.ui.fragment.AccountSubscriptionFragment;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;
import com.garlavo.api.bean.MVPD;

public class AccountActivity extends SNLiveBaseActivity implements AccountSignInProviderFragment.EventsListener,
        AccountSignInFragment.EventsListener, AccountSubscriptionFragment.EventsListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The phone theme must be set before super.onCreate and setContentView so that it applies
        // to the inflated layout.
        if (DeviceManager.getInstance().isPhone()) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initComponent();
    }

    @Override
    public void onTVProviderSelected(MVPD mvpd) {
        // Replaces the provider list with a sign-in fragment for the chosen provider, passing the
        // MVPD as a Serializable argument. Adding the transaction to the back stack is what lets
        // cancel or an error return to the list.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AccountSignInFragment fragment = new AccountSignInFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(Extras.key(K.ACCOUNT.MVPD), mvpd);
        fragment.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit);
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onSuccess() {
        submit(new Runnable() {
            @Override
            public void run() {
                // After a successful sign-in, the subscription dialog is shown on top of the
                // sign-in fragment, from a Runnable passed to submit.
                AccountSubscriptionFragment dialogFragment = AccountSubscriptionFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager());
            }
        });
    }

    @Override
    public void onCanceled() {
        // Cancel inside the sign-in fragment goes back to the provider list; if the stack is
        // empty, nothing happens.
        popBackStack();
    }

    @Override
    public void onError(String type, String errorCode, String desc) {
        // The error text is shown at once, while the pop back to the provider list runs later
        // through submit.
        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
        submit(new Runnable() {
            @Override
            public void run() {
                popBackStack();
            }
        });
    }

    @Override
    public void onAuthorizeSuccess() {
        // Authorization success ends the whole flow, including the activity.
        finish();
    }

    @Override
    public void onAuthorizeFailed() {
        submit(new Runnable() {
            @Override
            public void run() {
                // On failure the sign-in step is popped and an error alert with a single OK button
                // is shown.
                popBackStack();
                SNLiveDialogUtil.showAlertDialog(AccountActivity.this,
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
                // Cancel steps back one fragment, and with nothing left to pop it closes the
                // activity. Close always finishes.
                if (!popBackStack()) {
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
        // A recreated activity keeps the fragment it restored, and the back stack that goes with it.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            AccountSignInProviderFragment fragment =  new AccountSignInProviderFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Returns true only when there was an entry to pop. FragmentManager.popBackStack is
     * asynchronous, so the fragment change takes effect after this returns.
     */
    private boolean popBackStack(){
        boolean actionDone = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            actionDone = true;
        }
        return actionDone;
    }

}
