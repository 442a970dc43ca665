/*
 * Wraps the parsed array of providers and hands them out as a list.
 */
package com.garlavo.api.bean;

import com.garlavo.android.common.parser.CommonParser;

import java.io.Serializable;
import java.util.ArrayList;

public class MVPDs implements CommonParser.IXMLObject, Serializable {
    private static final long serialVersionUID = 6140771133569102068L;
    private MVPD[] mvpd;
    private ArrayList<MVPD> availableList = null;

    public MVPDs() {
    }

    /**
     * Builds the list only once: the first call stamps its image location on every entry and
     * caches the list, so later calls ignore their argument and return the same list.
     */
    public ArrayList<MVPD> getAvailableMVPDs(String locMVPDImages) {
        if (availableList == null) {
            availableList = new ArrayList<MVPD>();
            for (MVPD o : mvpd) {
                o.setLocMVPDImages(locMVPDImages);
                availableList.add(o);
            }
        }
        return availableList;
    }
}
