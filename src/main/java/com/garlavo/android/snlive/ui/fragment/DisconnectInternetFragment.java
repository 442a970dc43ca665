/*
 * Between onAttach and onDetach, a connectivity broadcast receiver checks the active network and
 * calls the listener only when the state differs from the last one reported. The banner's
 * visibility comes from mShown alone; it is applied by show, by hide and by onViewCreated,
 * whichever finds a view. A listener set after onAttach misses the report made at attach.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.android.snlive.R;

/**
 * The offline banner. While attached it reports the connection state to its listener, once at
 * attach and then on each change; the host answers with show or hide.
 */
public class DisconnectInternetFragment extends Fragment {

    public interface OnConnectChanged {
        void onConnected(boolean isConnected);
    }

    private OnConnectChanged mOnConnectChanged;
    /**
     * The last state sent to the listener; broadcasts that leave it unchanged notify no one.
     */
    private boolean mConnected;
    // Kept apart from the view, so show and hide work before the view exists.
    private boolean mShown;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isConnected(context);
            if (connected != mConnected) {
                mConnected = connected;
                notifyConnectChanged();
            }
        }
    };

    public void setOnConnectChangedListener(OnConnectChanged listener) {
        mOnConnectChanged = listener;
    }

    public void show() {
        mShown = true;
        updateVisibility();
    }

    public void hide() {
        mShown = false;
        updateVisibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mConnected = isConnected(context);
        // Notified before the receiver is registered, so this first report reaches only a listener
        // set before attach.
        notifyConnectChanged();
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetach() {
        // Balances the registration made in onAttach.
        getContext().unregisterReceiver(mReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_disconnect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies any show or hide that was called before this view existed.
        updateVisibility();
    }

    private void notifyConnectChanged() {
        if (mOnConnectChanged != null) {
            mOnConnectChanged.onConnected(mConnected);
        }
    }

    private void updateVisibility() {
        View view = getView();
        if (view != null) {
            view.setVisibility(mShown ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, this is false.
        return info != null && info.isConnected();
    }
}
