/*
 * Turns an audio output device into a label chosen by its device type. Types with no label return
 * null, so callers can skip those devices.
 */
package org.selvevio;

import android.media.AudioDeviceInfo;

final class AudioChoices
{
	private AudioChoices() {}

	static String name(AudioDeviceInfo device)
	{
		int type = device.getType();
		if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "Phone speaker";

		if (type==AudioDeviceInfo.TYPE_BLUETOOTH_A2DP||type==AudioDeviceInfo.TYPE_BLE_HEADSET||type==AudioDeviceInfo.TYPE_BLE_SPEAKER)
		{
			CharSequence productName = device.getProductName();
			// A null, empty or whitespace-only product name falls back to the generic label. A
			// usable name is returned untrimmed.
			return productName != null && !productName.toString().trim().isEmpty() ? productName.toString() : "Bluetooth audio";
		}
		if (type==AudioDeviceInfo.TYPE_HDMI||type==AudioDeviceInfo.TYPE_HDMI_ARC||
			type==AudioDeviceInfo.TYPE_USB_DEVICE||type==AudioDeviceInfo.TYPE_USB_HEADSET)
		{
			return "External audio \u00b7 " + device.getProductName();
		}
		return null;
	}
}
