/*
 * Abstract contract for a location provider: start and stop it, report initialization, and return
 * its type, value, longitude and latitude, the last three as strings.
 */
package com.lorletra.propttsdk.api;

public abstract class ILocationManager
{
  public abstract int getLMType();
  public abstract String getLMValue();
  public abstract String getLMLongitude();
  public abstract String getLMLatitude();
  public abstract int isLMInitialized();
  public abstract int startLM();
  public abstract int stopLM();
}
