/*
 * Shows and dismisses one ProgressDialog by posting each UI step to the render context's handler;
 * with a null render context every call returns without posting.
 */
package org.normelia.util;

import android.app.ProgressDialog;

import org.normelia.objects.MapRenderContext;

public class ProgressDialogH {

    /**
     * Only touched inside posted runnables, so it is read and written on the handler's thread
     * alone.
     */
    private ProgressDialog progressDialog;
    private MapRenderContext renderContext;

    public ProgressDialogH(MapRenderContext renderContext) {
        this.renderContext = renderContext;
    }

    /**
     * Same as show(message, true): the user can cancel the dialog.
     */
    public void show(final String message) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                showProgress(message, true);
            }
        };
        if (renderContext == null) {
            return;
        }
        renderContext.getHandler().post(run);
    }

    public void show(final String message, final boolean cancel) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                showProgress(message, cancel);
            }
        };
        if (renderContext == null) {
            return;
        }
        renderContext.getHandler().post(run);
    }
    
    private void showProgress(final String message, final boolean cancel){
        // A dialog still shown from an earlier show is closed, as only the latest is kept.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Null title, indeterminate spinner, and cancelable set from the caller's flag.
        progressDialog = ProgressDialog.show(renderContext.getContext(), null, message, true, cancel);
    }
    
    public void dismiss() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The reference is kept, so the next showProgress dismisses it once more before
                // replacing it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };
        if (renderContext == null) {
            return;
        }
        renderContext.getHandler().post(run);
    }
}
