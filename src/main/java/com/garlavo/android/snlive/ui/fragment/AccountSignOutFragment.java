/*
 * Runs the NL API MVPD logout inside a non-cancelable progress dialog and announces the end of it
 * on the EventBus. newInstance puts the dialog message and the cancel flag into the arguments.
 * onViewCreated starts LogoutTask, and onDestroyView destroys it. Both the error path and the
 * completion path dismiss the dialog and post an AccountEvent, but only completion clears the
 * stored account.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.CustomData;
import com.garlavo.android.snlive.event.AccountEvent;
import com.garlavo.api.manager.impl.NLAPIManager;

import de.greenrobot.event.EventBus;

public class AccountSignOutFragment extends ProgressDialogFragment {

    private static final String FRAGMENT_TAG = "logout_fragment";

    private LogoutTask mLogoutTask;

    public static AccountSignOutFragment newInstance() {
        final AccountSignOutFragment f = new AccountSignOutFragment();

        final Bundle args = new Bundle();
        args.putInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE), R.string.SIGNOUT_LOADING);
        // Not cancelable, so the dialog stays up until the task calls dismissAllowingStateLoss.
        args.putBoolean(Extras.key(K.PROGRESS_DIALOG.CANCELABLE), false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLogoutTask = new LogoutTask();
        mLogoutTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Guards against onDestroyView running before onViewCreated has created the task.
        if (mLogoutTask != null) {
            mLogoutTask.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public String getDialogFragmentTag() {
        return FRAGMENT_TAG;
    }

    private class LogoutTask extends BaseDialogFragment.BaseTask<Boolean> {

        @Override
        protected boolean onPreExecute(boolean isRefresh) {
            return true;
        }

        @Override
        protected Boolean doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            return NLAPIManager.getInstance().mvpdLogout();
        }

        @Override
        protected void onError(TaskError error, boolean isRefresh) {
            // On failure the stored account is kept, but an AccountEvent still goes out so
            // subscribers learn the attempt ended.
            dismissAllowingStateLoss();
            EventBus.getDefault().post(new AccountEvent());
        }

        @Override
        protected void onPostExecute(Boolean result, boolean isRefresh) {
            // Uses the dismiss that tolerates state loss because the task can finish after the
            // activity has saved its state.
            dismissAllowingStateLoss();
            // The Boolean from mvpdLogout is not checked, so any completed call clears the
            // account.
            CustomData.getCurrentInstance().setAccount(null);
            EventBus.getDefault().post(new AccountEvent());
        }

    }

}
