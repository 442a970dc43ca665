/*
 * Tracks changes to a nullable permission value. isChanged reports whether it changed and resets
 * the mark, and its first call returns true.
 */
package com.garlavo.android.snlive.assist;

public class ProgramLocaleSet {

    private Boolean permission;
    private boolean isChanged = true;

    public void setPermission(Boolean permission) {
        if (this.permission != permission) {
            isChanged = true;
        }
        this.permission = permission;
    }

    public boolean isChanged() {
        final boolean changed = isChanged;
        isChanged = false;
        return changed;
    }

}
