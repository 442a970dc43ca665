/*
 * Shows a progress dialog while the details of one channel are fetched in the background, then
 * either alerts the user or tells the listener that the channel may be played. newInstance stores
 * the channel id and the progress message in the arguments, and onActivityCreated reads them and
 * starts ChannelDetailsTask. A blackout or no-access result, or a failed first fetch, ends in an
 * alert dialog. Any other result calls onSuccess, and cancelling the dialog calls onCancel.
 * BasePlayableFragment implements the listener and shows this dialog in its child fragment
 * manager.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.MessageManager;
import com.garlavo.android.snlive.bean.ChannelDetails;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.dao.parser.ChannelParser;
import com.garlavo.android.snlive.util.FragmentUtil;
import com.garlavo.android.snlive.util.SNLiveDialogUtil;

public class ChannelDetailsFragment extends ProgressDialogFragment {
    public static final String FRAGMENT_TAG = "channel_details_fragment";

    private EventsListener mEventsListener;

    private String mChannelId;

    /**
     * Only the channel id goes into the arguments; the task later fetches the details by that id.
     */
    public static ChannelDetailsFragment newInstance(final Channels.Channel channel) {
        return newInstance(channel.getId());
    }

    private static ChannelDetailsFragment newInstance(final String channelId) {
        final ChannelDetailsFragment fragment = new ChannelDetailsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(Extras.key(K.CHANNEL_DETAILS.CHANNEL), channelId);
        // The progress message key holds the geo-check string resource.
        args.putInt(Extras.key(K.PROGRESS_DIALOG.MESSAGE), R.string.CHANNEL_CHECKING_GEO);
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelDetailsFragment() {
    }

    @Override
    public String getDialogFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Whatever FragmentUtil.parseListener returns for this fragment is cast to EventsListener;
        // if that result is null, the callbacks are skipped.
        mEventsListener = (EventsListener) FragmentUtil.parseListener(this);
    }

    @Override
    public void onDetach() {
        mEventsListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read before the task starts, because doInBackground uses mChannelId.
        readArguments();

        new ChannelDetailsTask().execute();
    }

    private void readArguments() {
        final Bundle args = getArguments();

        // Without arguments, mChannelId stays null and is passed to the parser as null.
        if (args != null) {
            mChannelId = args.getString(Extras.key(K.CHANNEL_DETAILS.CHANNEL));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, including a touch outside the dialog, tells the listener so it can drop its
        // pending request.
        super.onCancel(dialog);
        if (mEventsListener != null) {
            mEventsListener.onCancel(ChannelDetailsFragment.this);
        }
    }

    /**
     * Runs on the fragment's own task context through BaseTask's no-argument constructor.
     */
    private class ChannelDetailsTask extends BaseTask<ChannelDetails> {
        @Override
        protected boolean onPreExecute(final boolean refreshing) {
            return true;
        }

        @Override
        protected ChannelDetails doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return ChannelParser.parseChannelDetails(mChannelId);
        }

        @Override
        protected void onError(final TaskError error, final boolean refreshing) {
            // Only a first load, not a refresh, dismisses the progress dialog and shows the
            // offline alert; the listener is not told in either case.
            if (!refreshing) {
                dismiss();
                SNLiveDialogUtil.showAlertDialog(ChannelDetailsFragment.this,
                        getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                        getString(R.string.APP_OFF_LINE_ERROR),
                        new String[]{getString(R.string.COMMON_DIALOG_BUTTON_OK)});
            }
        }

        @Override
        protected void onPostExecute(final ChannelDetails result, final boolean refreshing) {
            // If the dialog is no longer added, the result is dropped and the listener is never
            // called. The answer may come before the dialog's first layout, while isVisible() is
            // still false.
            if (isAdded()) {
                dismiss();

                // Checked in order, blackout first and then no access; only a result with neither
                // flag reaches onSuccess.
                if (result.isBlackout()) {
                    SNLiveDialogUtil.showAlertDialog(ChannelDetailsFragment.this,
                            getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                            getString(R.string.VIDEO_GEO_BLACKOUT),
                            new String[]{getString(R.string.COMMON_DIALOG_BUTTON_OK)});
                }
                else if (result.isNoAccess()) {
                    SNLiveDialogUtil.showAlertDialog(ChannelDetailsFragment.this,
                            getString(R.string.COMMON_DIALOG_TITLE_ALERT),
                            MessageManager.getInstance().getNoAccessMessage(),
                            new String[]{getString(R.string.COMMON_DIALOG_BUTTON_OK)});
                }
                else if (mEventsListener != null) {
                    mEventsListener.onSuccess(ChannelDetailsFragment.this);
                }
            }
        }
    }

    public interface EventsListener {
        void onSuccess(ChannelDetailsFragment from);

        void onCancel(ChannelDetailsFragment from);
    }

}
