/*
 * Hands out single-bit flags in order (1, 2, 4, …) and keeps the OR of every flag issued.
 */
package com.garlavo.android.snlive.assist;

public final class FlagsCounter {

    private int mFlag;
    private int mMask;

    public int nextFlag() {
        int flag = mFlag;
        mFlag = flag = flag == 0 ? 1 : flag << 1;
        mMask |= flag;
        return flag;
    }

    public int getMask() {
        return mMask;
    }

}
