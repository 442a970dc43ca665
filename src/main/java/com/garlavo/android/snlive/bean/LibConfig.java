package com.garlavo.android.snlive.bean;

import com.garlavo.android.adobepass.bean.NLMvpd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The lib config feed: its text parameters and the Adobe Pass provider list.
 */
public class LibConfig {
    private AdobePassConfig mAdobePassConfig;

    // Empty rather than null: the parser sets no map for a feed without parameters.
    private HashMap<String, String> mParams = new HashMap<>();

    public AdobePassConfig getAdobePassConfig() {
        return mAdobePassConfig;
    }

    public void setAdobePassConfig(AdobePassConfig adobePassConfig) {
        mAdobePassConfig = adobePassConfig;
    }

    public HashMap<String, String> getParams() {
        return mParams;
    }

    public void setParams(HashMap<String, String> params) {
        mParams = params;
    }

    /**
     * The providers the feed offers; empty when it lists none.
     */
    public ArrayList<NLMvpd> getWhiteList() {
        ArrayList<NLMvpd> whiteList = new ArrayList<>();
        if (mAdobePassConfig != null && mAdobePassConfig.getMvpd() != null) {
            whiteList.addAll(Arrays.asList(mAdobePassConfig.getMvpd()));
        }
        return whiteList;
    }
}
