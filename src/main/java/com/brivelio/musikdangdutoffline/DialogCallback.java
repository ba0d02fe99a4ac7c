/*
 * Callback interface that receives a dialog's result as TrackMetadata.
 */
package com.brivelio.musikdangdutoffline;

public interface DialogCallback {
    // metadata may be null.
    void onResult(TrackMetadata metadata);
}
