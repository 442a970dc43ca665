/*
 * Loads the user's channel permissions behind a non-cancelable progress dialog and tells the host
 * activity whether authorization succeeded. With Adobe Pass, onViewCreated first asks which of the
 * app's channel resource ids are authorized. A non-empty answer stores an account and those ids
 * and then runs SubscriptionsTask; any other answer fails at once. Without Adobe Pass the task
 * runs directly. The task parses the channel permission feed, stores it, posts an AccountEvent and
 * reports success; errors clear NL API authorization and report failure.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.SNLiveAdobepassAccount;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.api.manager.impl.NLAPIManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AccountSubscriptionFragment extends ProgressDialogFragment {

    public static final String FRAGMENT_TAG = "account_subscription_fragment";

    private SubscriptionsTask mSubscriptionsTask;

    /**
     * Kept so the authorization listener can read the current MVPD id for the account's user name.
     */
    private SNLiveAdobepassAccount mAdobePassAccount;

    private EventsListener mEventsListener;

    public static AccountSubscriptionFragment newInstance() {
        final AccountSubscriptionFragment f = new AccountSubscriptionFragment();

        final Bundle args = new Bundle();
        args.putInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE), R.string.LOADING_SUBSCRIPTIONS);
        args.putBoolean(Extras.key(K.PROGRESS_DIALOG.CANCELABLE), false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mEventsListener = (EventsListener) activity;
    }

    @Override
    public void onDetach() {
        mEventsListener = null;

        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both entry paths end in SubscriptionsTask; only the Adobe Pass path checks resource
        // authorization first.
        if (AdobePassManager.getInstance().usingAdobePass()) {
            ArrayList<String> resID = CustomData.getCurrentInstance().getChannelsResId();
            mAdobePassAccount = SNLiveAdobepassAccount.getInstance();
            mAdobePassAccount.checkAuthorized(resID, mListenerCheckAuthorized);
        } else {
            mSubscriptionsTask = new SubscriptionsTask();
            mSubscriptionsTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        // Still null on the Adobe Pass path until authorization succeeds, and stays null if it
        // fails.
        if (mSubscriptionsTask != null) {
            mSubscriptionsTask.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public String getDialogFragmentTag() {
        return FRAGMENT_TAG;
    }

    private AdobeListenerCheckAuthorized mListenerCheckAuthorized = new AdobeListenerCheckAuthorized () {

        @Override
        public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
            dismissAllowingStateLoss();
            mEventsListener.onAuthorizeFailed();
        }

        @Override
        public void authorizedResourceIds(ArrayList<String> authorizedRes) {
            // Needs at least one authorized resource; an empty or null list is handled like an
            // Adobe failure, dismissing the dialog and reporting authorization failure.
            if (authorizedRes != null && authorizedRes.size() > 0) {
                CustomData customData = CustomData.getCurrentInstance();
                CustomData.Account account = new CustomData.Account();
                // The current MVPD id becomes the user name of the stored account.
                account.setUserName(mAdobePassAccount.getCurrentMvpdId());
                customData.setAccount(account);

                customData.setChannelAuthorizedResId(authorizedRes);
                mSubscriptionsTask = new SubscriptionsTask();
                mSubscriptionsTask.execute();
            } else {
                dismissAllowingStateLoss();
                mEventsListener.onAuthorizeFailed();
            }
        }
    };

    private class SubscriptionsTask extends BaseDialogFragment.BaseTask<Channels> {

        @Override
        protected boolean onPreExecute(boolean isRefresh) {
            return true;
        }

        @Override
        protected Channels doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            // The feed URL comes from the channelPermissionFeedUrl config value.
            return CommonParser.parse(ConfigManager.getValue("channelPermissionFeedUrl"), new Channels());
        }

        @Override
        protected void onError(TaskError error, boolean isRefresh) {
            dismissAllowingStateLoss();
            // On either entry path, failure also clears NL API authorization before the host is
            // told.
            NLAPIManager.getInstance().clearAuthorizationInfo();
            mEventsListener.onAuthorizeFailed();
        }

        @Override
        protected boolean validate(Channels result) {
            // Rejects a null result and one with zero channels; a feed with at least one channel
            // passes.
            return result != null && result.getChannels().length > 0;
        }

        @Override
        protected void onPostExecute(Channels result, boolean isRefresh) {
            dismissAllowingStateLoss();
            // Permissions are stored before the event is posted, so AccountEvent subscribers can
            // read the new channels.
            CustomData.getCurrentInstance().setChannelsAuthorization(result);
            AccountEvent accountEvent = new AccountEvent();
            EventBus.getDefault().post(accountEvent);
            mEventsListener.onAuthorizeSuccess();
        }

    }

    public interface EventsListener {

        void onAuthorizeSuccess();

        void onAuthorizeFailed();

    }

}
