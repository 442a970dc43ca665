/*
 * Lists the TV providers a user can sign in with and reports the one that is tapped to the hosting
 * activity. onViewCreated binds the list or grid and then runs MVPDProviderTask, which fetches all
 * MVPDs in the background and keeps the ones not marked hidden. The result goes to refreshMVPDs,
 * which either fills a ProviderAdapter of logo rows or shows a toast when nothing came back.
 * mViewCreated, set in onViewCreated and cleared in onDestroyView, gates the UI callbacks so that
 * late results leave a destroyed view alone. Taps on disabled providers are ignored; other taps go
 * to EventsListener.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garlavo.android.common.component.task.TaskError;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.framework.fragment.BaseFragment;
import com.garlavo.android.snlive.R;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.manager.impl.NLAPIManager;

import java.util.ArrayList;

public class AccountSignInProviderFragment extends SNLiveBaseFragment {

    private EventsListener mEventsListener;

    /**
     * Typed as AbsListView because the layout may supply either a ListView or a GridView under
     * this id.
     */
    private AbsListView mTVProvider;

    private MVPDProviderTask mMvpdTask;

    private ProgressBar mLoading;

    /**
     * True only between onViewCreated and onDestroyView; refreshMVPDs and onError return early
     * when it is false.
     */
    private boolean mViewCreated;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_sign_in_provider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewCreated = true;

        initComponent(view);
        mMvpdTask = new MVPDProviderTask();
        mMvpdTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the task is destroyed, so any result still delivered finds the flag false
        // and returns early.
        mViewCreated = false;
        mMvpdTask.destroy();
        super.onDestroyView();
    }

    private void initComponent(View v) {
        mTVProvider = (AbsListView) v.findViewById(R.id.tv_provider);
        mTVProvider.setOnItemClickListener(mOnItemClickListener);

        mLoading = (ProgressBar) v.findViewById(R.id.sign_in_provider_loading);
    }

    private void refreshMVPDs(ArrayList<MVPD> mvpds) {
        // A result that arrives after the view is destroyed is dropped.
        if (!mViewCreated) {
            return;
        }

        // A null list means the fetch found no visible providers, and it shows the same toast as a
        // failed request.
        if (mvpds != null) {
            mLoading.setVisibility(View.GONE);
            ProviderAdapter adapter = new ProviderAdapter(mvpds);
            // The adapter is set through the concrete type; an AbsListView that is neither a
            // ListView nor a GridView gets no adapter.
            if (mTVProvider instanceof ListView) {
                ((ListView) mTVProvider).setAdapter(adapter);
            } else if (mTVProvider instanceof GridView) {
                ((GridView) mTVProvider).setAdapter(adapter);
            }
        } else {
            mLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.PROVIDER_DETAIL_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
        }
    }

    public interface EventsListener {

        void onTVProviderSelected(MVPD mvpd);

    }

    private class MVPDProviderTask extends BaseFragment.BaseTask<ArrayList<MVPD>> {

        @Override
        protected boolean onPreExecute(boolean isRefresh) {
            mLoading.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        protected ArrayList<MVPD> doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            // A null list from the API manager is passed on as null and ends in the toast branch
            // of refreshMVPDs.
            ArrayList<MVPD> availableMVPDs = NLAPIManager.getInstance().getAvailableMVPDs();
            if (availableMVPDs == null) {
                return null;
            }

            ArrayList<MVPD> temporary = new ArrayList<>();
            // Keeps the providers not flagged hidden; for example, four providers with one hidden
            // give a list of three.
            for (MVPD mvpd : availableMVPDs) {
                if (!mvpd.isHide()) {
                    temporary.add(mvpd);
                }
            }

            // If every provider is hidden, the empty list becomes null and is treated like no
            // data.
            return temporary.isEmpty() ? null : temporary;
        }

        @Override
        protected void onError(TaskError error, boolean isRefresh) {
            if (!mViewCreated) {
                return;
            }

            mLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.PROVIDER_DETAIL_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(ArrayList<MVPD> result, boolean isRefresh) {
            // Goes through refreshMVPDs, which checks mViewCreated itself.
            AccountSignInProviderFragment.this.refreshMVPDs(result);
        }

    }

    /**
     * Adapts the visible MVPDs to rows that each show the provider's light-background logo; item
     * ids are just the positions.
     */
    private class ProviderAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private final ArrayList<MVPD> mMVPDList;

        public ProviderAdapter(ArrayList<MVPD> mvpds) {
            mInflater = LayoutInflater.from(getActivity());
            mMVPDList = mvpds;
        }

        @Override
        public int getCount() {
            return mMVPDList.size();
        }

        @Override
        public MVPD getItem(int position) {
            return mMVPDList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles rows: a new row stores a ViewHolder as its tag and a reused row reads it
            // back, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.sign_in_provider_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every bind loads the logo again, so a recycled row shows the provider at its current
            // position.
            fetchTemporaryImage(getItem(position).getLightBgLogoUrl(), holder.tvProviderImage);

            return convertView;
        }

        private class ViewHolder {

            final ImageView tvProviderImage;

            public ViewHolder(View view) {
                tvProviderImage = (ImageView) view.findViewById(R.id.tv_provider);
            }
        }

    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // refreshMVPDs is the only place an adapter is set, so this cast sees a
            // ProviderAdapter.
            ProviderAdapter adapter = (ProviderAdapter) parent.getAdapter();
            MVPD mvpd = adapter.getItem(position);
            // Disabled providers stay in the list but do nothing when tapped.
            if (!mvpd.isEnable()) {
                return;
            }

            // Skipped when the fragment is detached.
            if (mEventsListener != null) mEventsListener.onTVProviderSelected(mvpd);
        }
    };

}
