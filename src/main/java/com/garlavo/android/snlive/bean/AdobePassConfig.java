/*
 * Holds AdobePass settings that the AutoFill parser fills from XML: a flag read from the env
 * element and the list of MVPDs.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.reflect.AutoFill;

public class AdobePassConfig implements CommonParser.IXMLObject {
    @AutoFill(path = "env")
    private boolean android;
    @AutoFill(path="mvpds")
    private NLMvpd[] mvpd;

    /**
     * Inverts the env flag, so a false or unset value yields true.
     */
    public boolean getUseAdobePassStage() {
        return !android;
    }

    public NLMvpd[] getMvpd() {
        return mvpd;
    }
}
