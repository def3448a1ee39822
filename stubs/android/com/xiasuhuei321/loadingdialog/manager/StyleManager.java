/*
 * Stand-in for the style settings of the LoadingDialog library
 * (com.xiasuhuei321.loadingdialog.manager.StyleManager). No registry here serves that library.
 * It keeps the builder calls App makes; LoadingDialog.initStyle takes it as the style of every
 * dialog. Of these only intercept (Back does not close the dialog) applies to the stand-in's
 * plain progress dialog: it has no success/fail animation to switch or repeat, and sizes itself.
 */
package com.xiasuhuei321.loadingdialog.manager;

public class StyleManager {

    private boolean intercept;

    /** The stand-in dialog has no animation; accepted for the chain. */
    public StyleManager Anim(boolean anim) {
        return this;
    }

    /** The stand-in dialog has no animation to repeat; accepted for the chain. */
    public StyleManager repeatTime(int repeatTime) {
        return this;
    }

    /** The stand-in dialog sizes itself; accepted for the chain. */
    public StyleManager contentSize(int contentSize) {
        return this;
    }

    /** true: Back does not close the dialog. */
    public StyleManager intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    public boolean isIntercept() {
        return intercept;
    }
}
