/*
 * Feeds positions from the location API into the GpsReceiver. The constructor picks a provider
 * that may incur cost, registers itself as listener with default interval, timeout and maximum
 * age, and reports the connecting status. locationUpdated converts each fix to micro degrees and
 * passes it with its horizontal accuracy through setFix, while provider state changes go through
 * updateFix with the last known coordinates. The provider sits in a static field shared by all
 * instances, and onDone unregisters and clears it.
 */
package app.ui;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationGpsSource implements Callback, LocationListener
{

  private GpsReceiver controller;

  private static LocationProvider provider;

  /**
   * Last coordinates in micro degrees, 0 until the first valid fix.
   */
  private int longitude;

  private int latitude;

  LocationGpsSource(GpsReceiver controller) throws LocationException
  {
    this.controller = controller;
    this.longitude = 0;
    this.latitude = 0;

    Criteria criteria = new Criteria();
    criteria.setCostAllowed(true);
    provider = LocationProvider.getInstance(criteria);
    provider.setLocationListener(this, -1, -1, -1);

    this.controller.addListener(this);
    this.controller.updateFix(LocalizedText.getText("GPS_ST_BUILDCON"), latitude, longitude, 1);
  }

  public final void locationUpdated(LocationProvider provider, Location location)
  {
    // An invalid location (no fix yet) has no coordinates; the search goes on with the last ones.
    if (location.getQualifiedCoordinates() == null)
    {
      controller.updateFix(LocalizedText.getText("GPS_ST_KOORSEARCH"), latitude, longitude, 2);
      return;
    }
    // coordinates are kept in micro degrees
    longitude = (int) (1000000 * location.getQualifiedCoordinates().getLongitude());
    latitude = (int) (1000000 * location.getQualifiedCoordinates().getLatitude());
    // Horizontal accuracy in metres, with the fraction dropped.
    int dist = (int) location.getQualifiedCoordinates().getHorizontalAccuracy();
    controller.setFix(LocalizedText.getText("GPS_ST_KOORSEARCH"), latitude, longitude, 2, dist);
  }

  public final void providerStateChanged(LocationProvider provider, int stateName)
  {
    // Out of service reports the connection error with state 0; any other provider state keeps
    // searching with state 2.
    if (stateName == LocationProvider.OUT_OF_SERVICE)
    {
      controller.updateFix(
          LocalizedText.getText("GPS_ST_CONERR1") + " " + LocalizedText.getText("DEV") + " "
              + LocalizedText.getText("GPS_ST_CONERR2"), latitude, longitude, 0);
    }
    else
    {
      controller.updateFix(LocalizedText.getText("GPS_ST_KOORSEARCH"), latitude, longitude, 2);
    }
  }

  public final void onDone()
  {
    provider.setLocationListener(null, -1, -1, -1);
    provider = null;
  }
}
