/*
 * Shows a web page in a WebViewFragment, loading the URI from the launching intent's data. When
 * the intent has an action, a header shows it as the title with a close control, and the feedback
 * button appears only on the help screen. The Back key is offered to the hosted fragments before
 * default handling. Both the feedback button and e-mail links from the fragment open an e-mail
 * chooser through sendEmail.
 */
package com.garlavo.android.snlive.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;
import com.garlavo.android.snlive.ui.fragment.BaseWebViewFragment;
import com.garlavo.android.snlive.ui.fragment.WebViewFragment;

import java.util.List;

public class WebActivity extends SNLiveBaseActivity implements BaseWebViewFragment.OnLinkEmail
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so that it takes effect on
        // phones.
        if (DeviceManager.getInstance().isPhone())
        {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        initComponent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Each fragment is cast to WebViewFragment and asked to handle Back; the first one that
        // returns true consumes the key, and otherwise the default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments ) {
                WebViewFragment webFragment = (WebViewFragment) fragment;
                if(webFragment.onBackPressed()){
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Done and close fall through to the same finish call; phones wire help_done and
                // tablets wire help_close.
                case R.id.help_done:

                case R.id.help_close:
                {
                    finish();
                    break;
                }
                case R.id.help_send_feed_back:
                {
                    sendEmail(new String[] {getString(R.string.HELP_MAIL_RECIVER)});
                    break;
                }

            }
        }
    };


    @Override
    public void onLinkEmail(String url) {
        sendEmail(new String[] {url});
    }

    /**
     * Opens a chooser for a send intent addressed to the given recipients, with the help CC,
     * subject and body strings.
     */
    public void sendEmail(String[] receiverUrl)
    {

        String mybody = getString(R.string.HELP_MAIL_CONTENT);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(getString(R.string.HELP_MAIL_TYPE));
        i.putExtra(Intent.EXTRA_EMAIL, receiverUrl);
        i.putExtra(Intent.EXTRA_CC, new String[] {getString(R.string.HELP_MAIL_CC)});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.HELP_MAIL_SUBJECT));
        i.putExtra(Intent.EXTRA_TEXT, mybody);
        startActivity(Intent.createChooser(i, getTitle()));

    }

    private void initComponent()
    {

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // Without an action the header is hidden and no click listeners are attached.
        if (action != null)
        {
            final boolean isPhone = DeviceManager.getInstance().isPhone();

            View close = findViewById(isPhone ? R.id.help_done : R.id.help_close);
            close.setOnClickListener(mOnClickListener);

            final TextView txtTitle = (TextView) findViewById(R.id.help_title);
            txtTitle.setText(action);

            // The feedback button is visible only when the action equals the help tab title.
            final boolean showFeedbackBtn = action.equals(getString(R.string.MAIN_TAB_HELP));

            View sendFeedback = findViewById(R.id.help_send_feed_back);
            sendFeedback.setVisibility(showFeedbackBtn ? View.VISIBLE : View.GONE);
            sendFeedback.setOnClickListener(mOnClickListener);

        }
        else
        {
            View header = findViewById(R.id.help_head);
            header.setVisibility(View.GONE);
        }

        FragmentManager sFragmentManager = getSupportFragmentManager();
        FragmentTransaction sTransaction = sFragmentManager.beginTransaction();
        WebViewFragment fragment = new WebViewFragment();
        Bundle sBundle = new Bundle();
        // The fragment receives the intent's data URI as a string argument, so the intent must
        // carry data.
        sBundle.putString(Extras.key(K.HELP.URL), intent.getData().toString());
        fragment.setArguments(sBundle);
        sTransaction.replace(R.id.fragment_container, fragment);
        sTransaction.commit();
    }

}
