package com.lorletra.propttsdk.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.lorletra.propttsdk.utils.DLog;

import java.util.List;

import com.lorletra.propttsdk.core.PTTController;

/**
 * Singleton that keeps the best location seen so far and forwards each accepted fix to PTTController.
 */
public class LocationManager implements LocationListener {
  private final String tag = getClass().getSimpleName();
  private Context context;
  private Location lastLocation = null;
  private long lastFixTime = 0L;
  private android.location.LocationManager locationManager;
  private boolean requesting = false;
  
  private static LocationManager _ins = null;
  
  /**
   * Needs a non-null context on the first call, because that instance is kept for the process.
   */
  private LocationManager(Context context) {
    if (context != null) {
      this.context = context;
      // "location" is the value of Context.LOCATION_SERVICE.
      this.locationManager = (android.location.LocationManager)context.getSystemService("location");
    } 
  }
  
  /**
   * Later calls ignore their context argument: the first one passed is kept for the process.
   */
  public static LocationManager getInstance(Context context) {
    if (_ins == null)
      _ins = new LocationManager(context); 
    return _ins;
  }
  
  public Location getLocation() {
    return getMyLocation();
  }
  
  public boolean isConnected() {
    return this.requesting;
  }
  
  /**
   * On devices without location hardware nothing happens, and requesting is left unchanged.
   */
  public void stop() {
    if (this.context.getPackageManager().hasSystemFeature("android.hardware.location")) {
      try {
        this.locationManager.removeUpdates(this);
        this.requesting = false;
      } catch (SecurityException e) {
        e.printStackTrace();
      } 
    }
  }
  
  @Override
  public void onLocationChanged(Location location) {
    // lastFixTime records wall-clock time at receipt, not the fix's own Location.getTime().
    long now = System.currentTimeMillis();
    // The first fix is always forwarded, then stored. Later fixes are stored and forwarded only
    // when isBetterLocation prefers them. A failure in PTTController is only logged and never
    // stops the fix being stored.
    if (this.lastLocation == null) {
      try {
        PTTController.getInstance().onMyLocationChanged(location);
      } catch (Exception e) {
        e.printStackTrace();
      } 
      this.lastLocation = location;
      this.lastFixTime = now;
    } else if (isBetterLocation(location, this.lastLocation)) {
      this.lastLocation = location;
      this.lastFixTime = now;
      try {
        PTTController.getInstance().onMyLocationChanged(location);
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
  }
  
  @Override
  public void onProviderDisabled(String provider) {
    DLog.log(this.tag, "onProviderDisabled provider : " + provider);
  }
  
  @Override
  public void onProviderEnabled(String provider) {
    DLog.log(this.tag, "onProviderEnabled provider : " + provider);
  }
  
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    DLog.log(this.tag, "onStatusChanged provider : " + provider + " status : " + status + " extras : " + extras);
  }
  
  /**
   * Sets the interval and minimum distance per accuracy level. Level 3 updates every 1 s at any
   * distance. Level 0 uses 10 s and 10 m. Level 1 uses 8 min and 50 m. Any other level uses 10 min
   * and 100 m. Callbacks run on the main looper.
   */
  public void start(int accuracy) {
    int t = 0;
    int m = 0;
    if (this.context.getPackageManager().hasSystemFeature("android.hardware.location")) {
      if (accuracy == 3) {
        t = 1000;
        m = 0;
      } else if (accuracy == 0) {
        t = 10000;
        m = 10;
      } else if (accuracy == 1) {
        t = 480000;
        m = 50;
      } else {
        t = 600000;
        m = 100;
      } 
      try {
        // Both providers report to this one listener, so onLocationChanged filters fixes from
        // either through isBetterLocation.
        if (this.locationManager.isProviderEnabled("network"))
          this.locationManager.requestLocationUpdates("network", t, m, this, Looper.getMainLooper()); 
        // Level 2 skips GPS and uses the network provider only.
        if (accuracy != 2 && this
          .locationManager.isProviderEnabled("gps"))
          this.locationManager.requestLocationUpdates("gps", t, m, this, Looper.getMainLooper()); 
        // Set even when neither provider is enabled and nothing was requested.
        this.requesting = true;
      } catch (SecurityException e) {
        // Thrown when location permission is missing. Since requesting is set after the requests,
        // it then keeps its previous value.
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
  }
  
  /**
   * Falls back to last known locations only when none is held yet. The last non-null provider in
   * the list wins, not the most accurate one.
   */
  public Location getMyLocation() {
    if (this.context.getPackageManager().hasSystemFeature("android.hardware.location")) {
      try {
        if (this.lastLocation == null) {
          List<String> matchingProviders = this.locationManager.getProviders(true);
          for (String provider : matchingProviders) {
            // A provider with no cached fix returns null and is skipped.
            Location location = this.locationManager.getLastKnownLocation(provider);
            if (location == null)
              continue; 
            this.lastLocation = location;
          } 
        } 
      } catch (SecurityException e) {
        e.printStackTrace();
      } 
    } 
    // Null when no fix has arrived and no enabled provider has a cached one.
    return this.lastLocation;
  }
  
  /**
   * A fix more than two minutes newer always wins, and one more than two minutes older always
   * loses. Within that window, a more accurate fix wins, and so does a newer fix that is not less
   * accurate. A newer fix from the same provider also wins if it is at most 200 m less accurate.
   * For example, 30 s newer and 150 m worse from the same provider is accepted, but 250 m worse is
   * rejected.
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    // In milliseconds, to match the difference of Location.getTime() values.
    int TWO_MINUTES = 120000;
    if (currentBestLocation == null)
      return true; 
    // A difference of exactly 120000 ms is neither significantly newer nor older, so it falls
    // through to the accuracy checks.
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = (timeDelta > TWO_MINUTES);
    boolean isSignificantlyOlder = (timeDelta < -TWO_MINUTES);
    boolean isNewer = (timeDelta > 0L);
    if (isSignificantlyNewer)
      return true; 
    if (isSignificantlyOlder)
      return false; 
    // The accuracy difference in metres is truncated to an int, so a worsening of 0.5 m counts as
    // equal.
    int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = (accuracyDelta > 0);
    boolean isMoreAccurate = (accuracyDelta < 0);
    boolean isSignificantlyLessAccurate = (accuracyDelta > 200);
    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
    // Within the window, a more accurate fix wins even if it is older.
    if (isMoreAccurate)
      return true; 
    if (isNewer && !isLessAccurate)
      return true; 
    // An older fix that is not more accurate ends here and is rejected. The same applies to a fix
    // with the same time and accuracy.
    return (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
  }
  
  /**
   * Two null providers count as the same.
   */
  private boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null)
      return (provider2 == null); 
    return provider1.equals(provider2);
  }
}
