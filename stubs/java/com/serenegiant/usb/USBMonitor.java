/*
 * Stand-in for com.serenegiant.usb.USBMonitor of the USB UVC camera library (not served). No camera
 * is attached unless a test plugs one in with attach(device, sizes...); registered monitors then
 * hear onAttach, requestPermission grants an attached device and connects it (onConnect), and
 * detach(device) unplugs it (onDisconnect, onDettach). Callbacks run on the calling thread.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class USBMonitor {
    private static final Map<UsbDevice, List<Size>> attached = new LinkedHashMap<>();
    private static final List<USBMonitor> registered = new ArrayList<>();

    private final OnDeviceConnectListener listener;
    private final Set<UsbDevice> permitted = new HashSet<>();
    private final Map<UsbDevice, UsbControlBlock> connected = new HashMap<>();

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The opened connection to one device, handed to UVCCamera.open. */
    public static final class UsbControlBlock {
        final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }
    }

    /**
     * The context is ignored here; the library's monitor uses it to reach the system UsbManager.
     */
    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    /** Plugs in a camera that offers the given preview sizes. */
    public static void attach(UsbDevice device, Size... sizes) {
        List<USBMonitor> monitors;
        synchronized (attached) {
            attached.put(device, Arrays.asList(sizes));
            monitors = new ArrayList<>(registered);
        }
        for (USBMonitor m : monitors) m.listener.onAttach(device);
    }

    /** Unplugs a camera. */
    public static void detach(UsbDevice device) {
        List<USBMonitor> monitors;
        synchronized (attached) {
            attached.remove(device);
            monitors = new ArrayList<>(registered);
        }
        for (USBMonitor m : monitors) {
            UsbControlBlock ctrlBlock;
            synchronized (attached) {
                m.permitted.remove(device);
                ctrlBlock = m.connected.remove(device);
            }
            if (ctrlBlock != null) m.listener.onDisconnect(device, ctrlBlock);
            m.listener.onDettach(device);
        }
    }

    static List<Size> getSizes(UsbDevice device) {
        synchronized (attached) {
            List<Size> sizes = attached.get(device);
            return sizes == null ? new ArrayList<Size>() : new ArrayList<>(sizes);
        }
    }

    public void register() {
        synchronized (attached) {
            if (!registered.contains(this)) registered.add(this);
        }
    }

    public void unregister() {
        synchronized (attached) {
            registered.remove(this);
        }
    }

    public boolean hasPermission(UsbDevice device) {
        synchronized (attached) {
            return permitted.contains(device);
        }
    }

    /** The user grants an attached device, which then connects (createNew on its first connect); anything else is cancelled. */
    public void requestPermission(UsbDevice device) {
        UsbControlBlock ctrlBlock = null;
        boolean createNew = false;
        synchronized (attached) {
            if (attached.containsKey(device)) {
                permitted.add(device);
                ctrlBlock = connected.get(device);
                createNew = ctrlBlock == null;
                if (createNew) connected.put(device, ctrlBlock = new UsbControlBlock(device));
            }
        }
        if (ctrlBlock != null) listener.onConnect(device, ctrlBlock, createNew);
        else listener.onCancel(device);
    }

    /** Attached devices that pass the filters: the first filter that matches decides, an exclude one drops the device. */
    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        List<UsbDevice> result = new ArrayList<>();
        synchronized (attached) {
            for (UsbDevice device : attached.keySet()) {
                if (filters == null || filters.isEmpty()) {
                    result.add(device);
                    continue;
                }
                for (DeviceFilter filter : filters) {
                    if (filter != null && filter.matches(device)) {
                        if (!filter.isExclude) result.add(device);
                        break;
                    }
                }
            }
        }
        return result;
    }
}
