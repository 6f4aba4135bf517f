/*
 * Finds nearby Bluetooth devices, lets the user pick one from a list, then searches that device
 * for a serial-port service and hands its connection URL to the GpsReceiver. The constructor
 * registers with the controller and starts a general inquiry at once. deviceDiscovered collects
 * devices, and inquiryCompleted either reports no device or shows the list. Choosing a row starts
 * a service search; its records arrive in servicesDiscovered, which connects on the first btspp
 * URL and otherwise reports a device error through serviceSearchCompleted. The list rows and the
 * devices vector share indexes, so a selected row maps straight to its RemoteDevice.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BluetoothGpsSearch implements Callback, DiscoveryListener, CommandListener
{
  private GpsReceiver controller;

  private DiscoveryAgent agent = null;

  private LocalDevice localDevice = null;

  /**
   * Transaction id of the service search, or -1 before one is started; onDone cancels it only when
   * set.
   */
  private int searchId = -1;

  private Command abortCommand = new Command(LocalizedText.getText("CMD_ABORT"), Command.BACK, 1);

  private Command newSearchCommand = new Command("Neue Suche", Command.SCREEN, 1);

  /**
   * Devices found by the current inquiry, in discovery order; row i of deviceList shows element i.
   */
  private Vector devices = new Vector();

  private List deviceList;

  /**
   * Row text of the chosen device, passed to connect as its display name.
   */
  private String selectedName = "";

  // serial port profile (RFCOMM) service class
  private UUID serviceUuid = new UUID(3);

  public BluetoothGpsSearch(GpsReceiver controller) throws BluetoothStateException
  {
    this.controller = controller;
    this.controller.addListener(this);
    this.deviceList = new List(LocalizedText.getText("GPS_DEV_LIST"), List.IMPLICIT);

    localDevice = LocalDevice.getLocalDevice();
    agent = localDevice.getDiscoveryAgent();
    // Results arrive through deviceDiscovered and inquiryCompleted on this object; a failure to
    // start throws out of the constructor.
    agent.startInquiry(DiscoveryAgent.GIAC, this);
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    devices.addElement(device);
  }

  public final void inquiryCompleted(int state)
  {
    // An inquiry that ended in any other state and one that found nothing both report no device
    // instead of showing an empty list.
    if (devices.size() == 0 || state != DiscoveryListener.INQUIRY_COMPLETED)
    {
      controller.updateFix(LocalizedText.getText("GPS_ST_NODEV"), 0, 0, 0);
    }
    else
    {
      // Nothing is shown while the controller is in state 3 or 0; ErrorScreen also treats these
      // states as the end of waiting.
      if(controller.getState()==3 || controller.getState()==0)
        return;
      // Clears rows from an earlier inquiry so indexes match the current devices vector again.
      deviceList.deleteAll();
      for (int i = 0; i < devices.size(); i++)
      {
        try
        {
          deviceList.append(((RemoteDevice) devices.elementAt(i)).getFriendlyName(true), null);
        }
        catch (Exception ex)
        {
          // a device that gives no name is listed by its address, so the rows match devices
          deviceList.append(((RemoteDevice) devices.elementAt(i)).getBluetoothAddress(), null);
        }
      }
      // The list has at least one row here because devices is not empty.
      deviceList.setSelectedIndex(0, true);
      deviceList.addCommand(this.abortCommand);
      deviceList.addCommand(this.newSearchCommand);
      deviceList.setCommandListener(this);
      Talnolor.showScreen(deviceList);
    }
  }


  public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
  {
    String url;
    try
    {
      for (int i = 0; i < servRecord.length; i++)
      {
        // Asks for a URL without authentication or encryption and without requiring the master
        // role.
        url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url.startsWith("btspp"))
        {
          controller.connect(selectedName, url);
          // Only the first btspp record is used; reporting a completed search keeps the error
          // status from being shown.
          serviceSearchCompleted(transID, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
          return;
        }
      }
    }
    catch (Exception ee)
    {
    }
    // Reached when no record in this batch offers a btspp URL or reading one failed, which shows
    // the device error.
    serviceSearchCompleted(transID, DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE);
  }

  public final void serviceSearchCompleted(int transID, int state)
  {
    // Only a completed search is silent; every other state, from the stack or from
    // servicesDiscovered, shows the device error.
    if (state == DiscoveryListener.SERVICE_SEARCH_COMPLETED)
    {
      return;
    }
    controller.updateFix(LocalizedText.getText("GPS_ST_DEVERR"), 0, 0, 0);

  }

  public final void onDone()
  {
    // Stops any inquiry still running, then the service search if one was started, before dropping
    // the agent.
    agent.cancelInquiry(this);
    if (searchId != -1)
      agent.cancelServiceSearch(searchId);

    agent = null;
    localDevice = null;

  }

  public final void commandAction(Command c, Displayable s)
  {
    boolean errorState = false;
    int index = 0;
    RemoteDevice device;
    // A row chosen from the device list starts a service search on the device with the same index.
    if (c == List.SELECT_COMMAND && s == deviceList)
    {
      index = deviceList.getSelectedIndex();
      selectedName = deviceList.getString(index);
      device = (RemoteDevice) devices.elementAt(index);
      controller.updateFix(LocalizedText.getText("GPS_ST_BUILDCON"), 0, 0, 1);
      try
      {
        // Searches for the serial port UUID with no extra attributes; results come back to
        // servicesDiscovered.
        this.searchId = this.agent.searchServices(null, new UUID[] { serviceUuid }, device, this);
      }
      catch (Exception e)
      {
        controller.updateFix(LocalizedText.getText("GPS_ST_DEVERR"), 0, 0, 0);
      }
    }
    else
    {
      // anything but a successfully restarted search ends without a device
      errorState = true;
      if (c == newSearchCommand && s == deviceList)
      {
        // Stops the current inquiry, forgets the selection and starts a fresh inquiry into an
        // empty devices vector.
        agent.cancelInquiry(this);
        selectedName = "";
        try
        {
          devices = new Vector();
          agent.startInquiry(DiscoveryAgent.GIAC, this);
          errorState = false;
        }
        catch (Exception e)
        {
        }
      }
    }
    if (errorState)
    {
      controller.updateFix(LocalizedText.getText("GPS_ST_NODEV"), 0, 0, 0);
    }
    // Every command ends on the controller's screen, including right after a service search or new
    // inquiry has started.
    controller.showScreen();
  }

}
