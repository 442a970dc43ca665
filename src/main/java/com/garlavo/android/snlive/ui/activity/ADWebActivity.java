/*
 * Shows a web page in a WebViewFragment, taking the URL from the data URI of the intent that
 * started the activity.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.ui.fragment.WebViewFragment;

public class ADWebActivity extends SNLiveBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_web);
        initComponent();
    }

    private void initComponent() {
        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        // The launching intent must carry a data URI, or toString() here fails; the URL reaches
        // the fragment as a string argument under the K.HELP.URL extras key.
        bundle.putString(Extras.key(K.HELP.URL), intent.getData().toString());
        fragment.setArguments(bundle);
        // This runs on every onCreate, so a recreated activity swaps its restored fragment for a
        // new one.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }
}
