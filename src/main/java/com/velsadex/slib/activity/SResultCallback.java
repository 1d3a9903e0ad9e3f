/*
 * Receives the result code and data of an activity started for result.
 */
package com.velsadex.slib.activity;

import android.content.Intent;

public interface SResultCallback {
    void onActivityResult(int resultCode, Intent data);
}
