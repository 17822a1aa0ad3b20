/* Stand-in for Google Play services Tasks' OnFailureListener (see Task). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
