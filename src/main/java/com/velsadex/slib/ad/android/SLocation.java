/*
 * Finds the device's position once per start() and turns it into an address. start() checks that a
 * location provider is on and that permission is held, then posts a timeout on mHandler and
 * requests updates from the best provider. The first fix that passes the accuracy filter stops the
 * updates and goes to WorkerTask, which runs the Geocoder on the mWorkerThread looper and posts
 * MSG_LOC_UPDATED back to LocHandler. LocHandler cancels the timeout and sets STATE_LOC_UPDATED;
 * if no address arrives in time, the timeout calls stop() with ERR_TIME_OUT. getLocInfo() renders
 * the current state or address as text.
 */
package com.velsadex.slib.ad.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("MissingPermission")
public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = false;

    /**
     * States passed to EventHandler and returned by getState(); STATE_IDLE_NO_UPD is also the
     * state after stop(), whether the caller or the timeout invoked it.
     */
    public static final int STATE_IDLE_NO_UPD = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOC_UPDATED = 2;
    public static final int STATE_LOC_DISABLED = 3;

    /**
     * Passed to requestLocationUpdates as minimum distance and interval, so the provider may
     * report almost every change; only the first accepted fix is used.
     */
    private static final int LOCATING_MIN_DISTANT = 1;        // in meters
    private static final int LOCATING_MIN_INTERVAL = 1;       // in milliseconds
    /**
     * Used until a start() call passes a positive timeout, which then replaces it for later calls
     * as well.
     */
    private static final int LOCATING_DEFAULT_TIME_OUT = 450000;     // in milliseconds

    private static final int MSG_LOC_UPDATED = 1;

    /**
     * The only nonzero error code; set by the timeout runnable and passed to onStateChanged by
     * stop().
     */
    private static final int ERR_TIME_OUT = 1;
    /**
     * Compared with Location.getAccuracy(), in meters, when mFineLocOnly is set: a 150 m fix is
     * dropped and the listener keeps waiting, while a 40 m fix is accepted.
     */
    private static final float MIN_ACCURACY = 100;

    /**
     * errCode is nonzero only for the idle state reported after a timeout.
     */
    public interface EventHandler {
        void onStateChanged(int state, int errCode);
    }

    private final SActivityBase mHost;
    private LocationManager mLm;
    /**
     * Holds only the timeout runnable and is replaced on every start().
     */
    private Handler mHandler;
    private int mTmoMax = LOCATING_DEFAULT_TIME_OUT;
    private EventHandler mEventHandler;
    private Location mLocation;
    private Address mAddress;
    private int mState;
    private final LocHandler mLocHandler;
    private float mAccuracy;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    /**
     * Selects fine or coarse provider criteria, the permission level checked, and whether the
     * MIN_ACCURACY filter applies.
     */
    private boolean mFineLocOnly = true;
    /**
     * start() resets this to 0 and stop() leaves it unchanged, so while idle getLocInfo() can tell
     * a timed-out attempt from one that never ran.
     */
    private int mLastErrCode = 0;

    /**
     * Fires after mTmoMax milliseconds unless LocHandler removes it first; the error is recorded
     * before stop() so that stop() reports ERR_TIME_OUT.
     */
    private final Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            log("mRunnableTimeout " + (mHandler == null));
            mLastErrCode = ERR_TIME_OUT;
            stop();
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged " + location);
            log("getAccuracy " + location.getAccuracy());
            if (mFineLocOnly) {
                if (location.getAccuracy() > MIN_ACCURACY) {
                    return;
                }
            }

            // Updates are removed after one accepted fix, so each start() yields at most one
            // location; the timeout stays pending until an address arrives.
            mLocation = location;
            if (SPermissions.hasLocationPermission(mHost, mFineLocOnly) && mLm != null) {
                mLm.removeUpdates(mLocationListener);
            }
            updateAddress();
        }

        // Provider changes are only logged; a provider turned off mid-attempt leaves the timeout
        // to end the attempt.
        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderEnabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled");

        }
    };

    /**
     * Runs one reverse-geocoding lookup for a fixed latitude and longitude on the worker thread.
     * The result is written to the outer mAddress and signalled to LocHandler by a message, not by
     * a direct call.
     */
    public class WorkerTask implements Runnable {
        private final WeakReference<SLocation> mRef;
        private final double mLat;
        private final double mLng;

        public WorkerTask(SLocation self, double lat, double lng) {
            mRef = new WeakReference<>(self);
            mLat = lat;
            mLng = lng;
        }

        /**
         * Only the first of up to three results is kept; a null or empty list posts nothing, so
         * the attempt then ends only through the timeout.
         */
        private void handleAddresses(SLocation self, List<Address> addresses) {
            try {
                if (addresses != null && !addresses.isEmpty()) {
                    mAddress = addresses.get(0);
                    log("address " + mAddress);

                    Message msg = Message.obtain(self.mLocHandler, MSG_LOC_UPDATED, 0, 0);
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            final SLocation self = mRef.get();
            Geocoder coder = new Geocoder(mHost);
            // From API 33 the listener form of getFromLocation returns at once and calls back
            // later; older releases use the blocking form, which can throw, hence the try.
            if (SBuild.isTiramisu()) {
                coder.getFromLocation(mLat, mLng, 3,
                        new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(@NonNull List<Address> addresses) {
                                handleAddresses(self, addresses);
                            }

                            @Override
                            public void onError(@Nullable String errorMessage) {
                                // A geocoding error is only logged, leaving the timeout to end the
                                // attempt.
                                log("Error: " + errorMessage);
                            }
                        });
            } else {
                try {
                    List<Address> addresses = coder.getFromLocation(mLat, mLng, 3);
                    handleAddresses(self, addresses);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The worker thread is started lazily and reused across fixes until stop() quits it. A new
     * Handler and task are made on each call, so stop() can remove the latest queued task.
     */
    private void updateAddress() {
        if (mLocation != null) {
            if (mWorkerThread == null) {
                mWorkerThread = new HandlerThread("QueryAddressTask");
                mWorkerThread.start();
            }
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
            mWorkerTask = new WorkerTask(this, mLocation.getLatitude(), mLocation.getLongitude());
            mWorkerHandler.post(mWorkerTask);
        }
    }

    /**
     * Static, so queued messages hold only a weak reference to SLocation; messages are sent from
     * the geocoding thread and handled on the looper SHandler is bound to.
     */
    public static class LocHandler extends SHandler {
        private final WeakReference<SLocation> mRef;

        public LocHandler(SLocation self) {
            super();
            mRef = new WeakReference<>(self);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SLocation self = mRef.get();
            if (self != null) {
                // Removing the timeout here ends a successful attempt without a stop() call; the
                // listener has already removed location updates.
                if (msg.what == MSG_LOC_UPDATED) {
                    if (self.mHandler != null) {
                        self.mHandler.removeCallbacks(self.mRunnableTimeout);
                    }
                    self.mAccuracy = self.mLocation.getAccuracy();
                    self.mState = STATE_LOC_UPDATED;
                    if (self.mEventHandler != null) {
                        self.mEventHandler.onStateChanged(STATE_LOC_UPDATED, 0);
                    }
                }
            }
        }
    }

    public SLocation(SActivityBase host) {
        super();
        mHost = host;
        mState = STATE_IDLE_NO_UPD;
        mLocHandler = new LocHandler(this);
    }

    public final boolean disabled() {
        return false;
    }

    /**
     * Used below Android 12. It asks only for enabled providers, so it returns null when none
     * match, and start() then requests nothing.
     */
    private String _getBestProviderLegacy() {
        if (mLm == null) {
            return null;
        }

        Criteria criteria;
        criteria = new Criteria();
        if (mFineLocOnly) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }

        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return mLm.getBestProvider(criteria, true);
    }

    private String getBestProvider() {
        // On Android 12 and later the fused provider is named directly, with no check that it is
        // enabled.
        if (SBuild.isS()) {
            return LocationManager.FUSED_PROVIDER;
        }
        return _getBestProviderLegacy();
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    /**
     * These getters return an empty string before any address exists; after that they return the
     * Address field as is, which may be null, and getLocInfo() handles that case.
     */
    public String getCountryName() {
        if (mAddress != null) {
            return mAddress.getCountryName();
        }
        return "";
    }

    public String getProvinceName() {
        if (mAddress != null) {
            return mAddress.getAdminArea();
        }
        return "";
    }

    public String getCityName() {
        if (mAddress != null) {
            return mAddress.getLocality();
        }
        return "";
    }

    public String getFeatureName() {
        if (mAddress != null) {
            return mAddress.getFeatureName();
        }
        return "";
    }

    /**
     * In STATE_LOC_UPDATED, fmt is filled by replacing {C} with the country, {P} the province, {T}
     * the city and {F} the feature, and a null part becomes empty. For example, "{T}, {C}" with
     * city "Lyon" and country "France" gives "Lyon, France", and a null or empty fmt gives "".
     */
    public String getLocInfo(String fmt) {
        if (mHost == null) {
            return "";
        }
        switch (mState) {
            case STATE_IDLE_NO_UPD:
            default:
                // While idle, a recorded error means the last attempt timed out; with no error,
                // the text asks the user to turn on the service.
                if (mLastErrCode == 0) {
                    return mHost.getString(R.string.slib_loc_open_service);
                } else {
                    return mHost.getString(R.string.slib_loc_locate_fail);
                }
            case STATE_LOCATING:
                return mHost.getString(R.string.slib_loc_locating);
            case STATE_LOC_UPDATED:
                if (fmt == null || fmt.isEmpty()) {
                    return "";
                }
                String country = getCountryName();
                if (country == null) {
                    country = "";
                }
                String s = fmt.replace("{C}", country);
                String province = getProvinceName();
                if (province == null) {
                    province = "";
                }
                s = s.replace("{P}", province);
                String city = getCityName();
                if (city == null) {
                    city = "";
                }
                s = s.replace("{T}", city);
                String feature = getFeatureName();
                if (feature == null) {
                    feature = "";
                }
                s = s.replace("{F}", feature);
                return s;
            case STATE_LOC_DISABLED:
                return mHost.getString(R.string.slib_loc_disabled);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Same as the three-argument form with fineLocOnly set to true.
     */
    public void start(EventHandler handler, int tmoMax) {
        start(handler, tmoMax, true);
    }

    public void start(EventHandler handler, int tmoMax, boolean fineLocOnly) {
        log("start locating");
        mEventHandler = handler;
        // A zero or negative tmoMax keeps the previous timeout.
        if (tmoMax > 0) {
            mTmoMax = tmoMax;
        }
        mLastErrCode = 0;
        mFineLocOnly = fineLocOnly;

        boolean gpsOn = SLocation.gpsIsOpen(mHost);
        log("GPS ON " + gpsOn);
        // When both the GPS and network providers are off, no timeout is posted and no updates are
        // requested.
        if (!gpsOn) {
            mState = STATE_LOC_DISABLED;
            if (mEventHandler != null) {
                mEventHandler.onStateChanged(STATE_LOC_DISABLED, 0);
            }
            return;
        }

        // Without permission the call returns with no state change, callback or timeout.
        if (!SPermissions.hasLocationPermission(mHost, mFineLocOnly)) {
            return;
        }

        mState = STATE_LOCATING;
        if (mEventHandler != null) {
            mEventHandler.onStateChanged(STATE_LOCATING, 0);
        }

        // A new handler is made on each start. A timeout still pending from an earlier start is
        // cancelled here first.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableTimeout);
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableTimeout, mTmoMax);
        // The timeout is already posted at this point, so a null provider or a request that throws
        // still ends through the timeout.
        mLm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);
        String provider = getBestProvider();
        log("provider: get best provider, enabled only...");
        if (provider != null) {
            log("provider: provider is ready");
            try {
                mLm.requestLocationUpdates(provider, LOCATING_MIN_INTERVAL, LOCATING_MIN_DISTANT, mLocationListener);
            } catch (Exception e) {
                log("provider: Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Ends the attempt from any state: it cancels the timeout, drops a queued geocode task, quits
     * the worker thread and removes location updates, then reports idle with mLastErrCode.
     * mLocation and mAddress are kept, but getLocInfo() reads them only in STATE_LOC_UPDATED.
     */
    public void stop() {
        log("stop locating");

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableTimeout);
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }

        if (mHost != null && SPermissions.hasLocationPermission(mHost, mFineLocOnly) && mLm != null) {
            mLm.removeUpdates(mLocationListener);
        }
        mState = STATE_IDLE_NO_UPD;
        if (mEventHandler != null) {
            mEventHandler.onStateChanged(STATE_IDLE_NO_UPD, mLastErrCode);
        }
    }

    /**
     * The body is empty, so every log call in the class builds its string and then discards it.
     */
    private static void log(String string) {
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; the
     * application context is used for the service lookup.
     */
    public static boolean gpsIsOpen(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        log("gps " + gps);
        log("network " + network);
        return gps || network;
    }
}
