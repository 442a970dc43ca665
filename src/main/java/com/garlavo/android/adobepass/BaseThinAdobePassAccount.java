/*
 * Adds a ready-made login screen and progress dialogs on top of the base Adobe Pass account calls.
 * Each thin operation gets an optional ProgressDialog from the AdobePassViewsGotter given to init,
 * shows it, and calls the matching base method. It then dismisses the dialog before passing the
 * result to the caller's listener. Login builds a LoginViewHolder for the provider-list and
 * web-view fragments and drives it through LocalLoginListener; that holder is the state shared
 * with onBackPressed and resetFragments. The public init with a viewer must run before any other
 * thin call, because they all read mAdobePassViewerGotter.
 */
package com.garlavo.android.adobepass;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.bean.ResourceInfo;
import com.garlavo.android.adobepass.interfaces.AdobePassThinSupporter;
import com.garlavo.android.adobepass.interfaces.AdobePassViewsGotter;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerGetAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerInit;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogin;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogout;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerReset;
import com.garlavo.android.adobepass.interfaces.listener.ValidateMVPDTokenListener;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerAuthorization;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerDefault;
import com.garlavo.android.adobepass.interfaces.listener.thin.AdobeThinListenerReset;

import java.util.ArrayList;

/**
 * ThinAdobePassAccount lets apps integrate simplify UI of AdobePass.
 */
public abstract class BaseThinAdobePassAccount extends BaseAdobePassAccount implements AdobePassThinSupporter {

    /**
     * Supplies the dialogs, the login fragments and the container id used by the thin operations;
     * only the public init sets it.
     */
    private AdobePassViewsGotter mAdobePassViewerGotter;
    /**
     * Holder for the login currently on screen. Each login call replaces it, and resetFragments
     * sets it to null once login succeeds or fails; onBackPressed tests it for that reason.
     */
    private LoginViewHolder mLoginViewHolder;

    @Override
    public void init(Context applicationContext, final AdobePassViewsGotter adobePassViewer, AdobePassConfigration adobePassConfig, AdobeListenerInit listener) {
        super.init(applicationContext, adobePassConfig, listener);
        // The viewer is required because the thin calls dereference it, so null is rejected with a
        // NullPointerException.
        if (adobePassViewer == null) {
            throw new NullPointerException("This value should never be null.");
        }
        this.mAdobePassViewerGotter = adobePassViewer;
    }

    /**
     * Delegates straight to the base without recording a viewer, so mAdobePassViewerGotter keeps
     * whatever value it already had.
     */
    @Deprecated
    protected void init(Context applicationContext, AdobePassConfigration adobePassConfig, AdobeListenerInit listener) {
        super.init(applicationContext, adobePassConfig, listener);
    }

    @Override
    public void login(Context context, final FragmentManager fragmentManager, final AdobeThinListenerDefault loginListener) {

        // Handed to the holder so that it can remove its own fragments, through resetFragments,
        // when login ends either way.
        Runnable resetCallback = new Runnable() {
            @Override
            public void run() {
                resetFragments();
            }
        };
        // The fragments and the container id come from the viewer getter; any previous holder is
        // replaced without being reset.
        mLoginViewHolder = new LoginViewHolder(loginListener, resetCallback, fragmentManager, mAdobePassViewerGotter.getMvpdListFragment(), mAdobePassViewerGotter.getMvpdLoginFragment(), mAdobePassViewerGotter.getFragmentHolderResId());
        // The fragments are attached before super.login starts, because LocalLoginListener's
        // callbacks only show and hide fragments that are already added.
        mLoginViewHolder.initViews();
        super.login(new LocalLoginListener(mLoginViewHolder));
    }

    /**
     * @param dialog    the dialog that need dismiss.
     * @param error     the error reported to the listener once logout finishes.
     * @param listener  the listener that receives the error after logout.
     */
    private void logout(final ProgressDialog dialog, final AdobeFailedSupporter.AdobeError error, final AdobeFailedSupporter listener) {
        // Runs a logout whose own outcome is not passed on: after both failure and success the
        // dialog is dismissed and the listener receives the error given to this method, not the
        // logout's error.
        super.logout(new AdobeListenerLogout() {
            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                listener.onFailed(error);
            }

            @Override
            public void onSuccess() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                listener.onFailed(error);
            }
        });
    }

    /**
     * @param context   the activity context.
     * @param resourceId    the resource id that will be checked.
     * @param listener  the listener that response auth result.
     */
    private void checkAuthorizationLocal(final Context context, final String resourceId, final AdobeThinListenerAuthorization listener) {
        // Wraps the caller's listener so that a null listener is tolerated when the logout path
        // reports the error.
        final AdobeFailedSupporter failedListener = new AdobeFailedSupporter() {
            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                if (listener != null) {
                    listener.onFailed(adobeError);
                }
            }
        };

        // The dialog is shown here and null is passed to checkAuthorization below. It therefore
        // stays up through the authorization and, on failure, through the following logout. It is
        // dismissed either in onSuccess here or inside the private logout.
        final ProgressDialog dialog = mAdobePassViewerGotter.getAuthorizationDialog(context);
        if (dialog != null) {
            dialog.show();
        }
        checkAuthorization(context, resourceId, null, new AdobeThinListenerAuthorization() {
            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                // A failed authorization logs the user out first, then reports the authorization
                // error, not the logout result, to the caller.
                BaseThinAdobePassAccount.this.logout(dialog, adobeError, failedListener);
            }

            @Override
            public void onSuccess(String resultxmlResponse, String trackingSoucre) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onSuccess(resultxmlResponse, trackingSoucre);
                }
            }
        });
    }

    @Override
    public void getAuthorization(final Context context, final FragmentManager fragmentManager, final String resourceId, final AdobeThinListenerAuthorization listener) {
        // Deferred so that the same check can run at once or after a login completes.
        final Runnable checkCallBack = new Runnable() {
            @Override
            public void run() {
                checkAuthorizationLocal(context, resourceId, listener);
            }
        };
        // Example: if the user is already logged in, the check runs immediately. Otherwise the
        // thin login UI is shown, the check runs only from its onSuccess, and a login failure goes
        // to the listener with no check made.
        if(isLogin()) {
            checkCallBack.run();
        } else {
            login(context, fragmentManager, new AdobeThinListenerDefault() {

                @Override
                public void onSuccess() {
                    checkCallBack.run();
                }

                @Override
                public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                    if(listener != null)
                        listener.onFailed(adobeError);
                }
            });
        }
    }

    /**
     * Called through the holder's resetCallback before the login listener is notified. Clearing
     * the field makes later onBackPressed calls return false without touching fragments.
     */
    protected void resetFragments() {
        mLoginViewHolder.resetFragments();
        mLoginViewHolder = null;
    }

    /**
     * Returns true only when the web-view page was showing and has been switched back to the
     * provider list. Whenever a login holder exists, a reset is also requested. When that reset
     * succeeds, the base login restarts with a new LocalLoginListener built from mLoginViewHolder
     * as it stands at that moment.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (mLoginViewHolder != null) {
            if(mLoginViewHolder.isShowingWebViewFragment()) {
                mLoginViewHolder.hideMvpdWebViewLogin();
                result = true;
            }
            reset(new AdobeThinListenerReset() {
                @Override
                public void onSuccess() {
                    BaseThinAdobePassAccount.super.login(new LocalLoginListener(mLoginViewHolder));
                }
            });
        }
        return result;
    }

    /**
     * Shows the logout dialog, runs the base logout and dismisses the dialog before forwarding
     * either outcome; a null dialog or a null listener is skipped.
     */
    @Override
    public void logout(Context context, final AdobeThinListenerDefault logoutListener) {
        final ProgressDialog dialog = mAdobePassViewerGotter.getLogoutDialog(context);
        if (dialog != null) {
            dialog.show();
        }
        super.logout(new AdobeListenerLogout() {
            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (logoutListener != null) {
                    logoutListener.onFailed(adobeError);
                }
            }

            @Override
            public void onSuccess() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (logoutListener != null) {
                    logoutListener.onSuccess();
                }
            }
        });

    }

    /**
     * Here the caller chooses the dialog, which may be null; checkAuthorizationLocal passes null
     * because it manages its own dialog. Both outcomes dismiss the dialog, if it is still showing,
     * before the listener is called. The context is not used in this method.
     */
    public void checkAuthorization(Context context, String resourceId, final ProgressDialog dialog, final AdobeThinListenerAuthorization listener) {
        if (dialog != null) {
            dialog.show();
        }
        super.checkAuthorization(resourceId, new AdobeListenerCheckAuthorization() {
            @Override
            public void onCheckAuthorizationSuccess(String resultxmlResponse, String resourceId) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    // The second value given to onSuccess is the string that the base reports
                    // alongside the XML response.
                    listener.onSuccess(resultxmlResponse, resourceId);
                }
            }

            @Override
            public void onCheckAuthorizationFailed(AdobeFailedSupporter.AdobeError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onFailed(error);
                }
            }
        });
    }


    @Override
    public void checkAuthorization(Context context, String resourceId, final AdobeThinListenerAuthorization listener) {
        // Gets the viewer's authorization dialog without showing it; the four-argument overload
        // shows it.
        final ProgressDialog dialog = mAdobePassViewerGotter.getAuthorizationDialog(context);
        checkAuthorization(context, resourceId, dialog, listener);
    }

    @Override
    public void checkAuthorized(Context context, ArrayList<String> resourceIds, final AdobeThinListenerCheckAuthorized listener) {
        // Follows the same dialog pattern as logout, with the list of authorized resource ids
        // passed on as the success result.
        final ProgressDialog dialog = mAdobePassViewerGotter.getAuthorizedDialog(context);
        if (dialog != null) {
            dialog.show();
        }
        super.checkAuthorized(resourceIds, new AdobeListenerCheckAuthorized() {
            @Override
            public void onFailed(AdobeFailedSupporter.AdobeError adobeError) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onFailed(adobeError);
                }
            }

            @Override
            public void authorizedResourceIds(ArrayList<String> authorizedRes) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onSuccess(authorizedRes);
                }
            }
        });
    }

    @Override
    public void reset(Context context, final AdobeThinListenerReset listener) {
        final ProgressDialog dialog = mAdobePassViewerGotter.getResetDialog(context);
        if (dialog != null) {
            dialog.show();
        }
        // Only onSuccess is overridden here, so the dialog is dismissed and the listener notified
        // only on that path.
        super.reset(new AdobeListenerReset() {
            @Override
            public void onSuccess() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });

    }

    @Override
    public void validateToken(Context context, String tokenString, ResourceInfo res, final ValidateMVPDTokenListener listener) {
        // Forwards the uid on success, and the error plus the response detail on failure,
        // dismissing the dialog first in each case.
        final ProgressDialog dialog = mAdobePassViewerGotter.getValidateTokenDialog(context);
        if (dialog != null) {
            dialog.show();
        }
        super.validateToken(tokenString, res, new ValidateMVPDTokenListener() {
            @Override
            public void onValidateTokenSuccess(String uid) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onValidateTokenSuccess(uid);
                }
            }

            @Override
            public void onValidateTokenFailed(AdobeFailedSupporter.AdobeError error, String responseDetail) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onValidateTokenFailed(error, responseDetail);
                }
            }
        });
    }

    /**
     * The deprecated overloads below pass straight to the base class, with no dialogs and no login
     * fragments.
     */
    @Deprecated
    public void login(AdobeListenerLogin loginListener) {
        super.login(loginListener);
    }

    @Deprecated
    public void logout(AdobeListenerLogout logoutListener) {
        super.logout(logoutListener);
    }

    @Deprecated
    public void checkAuthorization(String resourceId, AdobeListenerCheckAuthorization listener) {
        super.checkAuthorization(resourceId, listener);
    }

    @Deprecated
    public void getAuthorization(String resourceId, AdobeListenerGetAuthorization listener) {
        super.getAuthorization(resourceId, listener);
    }


    @Deprecated
    public void checkAuthorized(ArrayList<String> resourceIds, AdobeListenerCheckAuthorized listener) {
        super.checkAuthorized(resourceIds, listener);
    }


    @Deprecated
    public void reset(AdobeListenerReset listener) {
        super.reset(listener);
    }

    /**
     * Delegates to the base cancel; the login holder and its fragments are left as they are.
     */
    @Override
    public void cancel() {
        super.cancel();
    }

}
