/*
 * Stand-in for com.serenegiant.usb.DeviceFilter of the USB UVC camera library (not served): reads the
 * <usb-device> entries (vendor-id, product-id, class, subclass, protocol, exclude) of an XML resource
 * and matches a UsbDevice against one of them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Only vendor-id, product-id, class, subclass, protocol and exclude are read; the library's filter
 * also matches manufacturer-name, product-name and serial-number.
 */
public final class DeviceFilter {
    private final int vendorId, productId, deviceClass, subclass, protocol;
    public final boolean isExclude;

    private DeviceFilter(XmlPullParser parser) {
        vendorId = attr(parser, "vendor-id");
        productId = attr(parser, "product-id");
        deviceClass = attr(parser, "class");
        subclass = attr(parser, "subclass");
        protocol = attr(parser, "protocol");
        isExclude = Boolean.parseBoolean(parser.getAttributeValue(null, "exclude"));
    }

    private static int attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try {
            XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    private boolean matchesClass(int c, int s, int p) {
        return (deviceClass == -1 || c == deviceClass) && (subclass == -1 || s == subclass) && (protocol == -1 || p == protocol);
    }

    /** The class triple matches either the device's own or one of its interfaces'. */
    public boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId) || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface f = device.getInterface(i);
            if (matchesClass(f.getInterfaceClass(), f.getInterfaceSubclass(), f.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
