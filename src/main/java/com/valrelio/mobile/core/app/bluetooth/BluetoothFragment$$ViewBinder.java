/*
 * Connects the bluetooth screen's fields to the views of an inflated layout. bind looks up each
 * view by its resource id in source and casts it to the field's widget type. Every lookup is
 * required, so a layout that lacks one of these ids, or has it on a different widget type, fails
 * during bind rather than leaving a null field. unbind sets the same fields back to null so the
 * fragment no longer holds views after its layout is gone.
 */
package com.valrelio.mobile.core.app.bluetooth;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

/**
 * Each field's view is handed to the ButterKnife finder with the description "field 'name'", which
 * becomes part of the error message when that view is missing or has the wrong type.
 */
public class BluetoothFragment$$ViewBinder implements ButterKnife.ViewBinder<BluetoothFragment> {
  @Override public void bind(ButterKnife.Finder finder, BluetoothFragment target, Object source) {
    target.mBluetoothSwitch = (Switch) finder.castView((View) finder.findRequiredView(source, R.id.bluetooth_switch, "field 'mBluetoothSwitch'"), R.id.bluetooth_switch, "field 'mBluetoothSwitch'");
    target.mMyDeviceTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title_my_devices, "field 'mMyDeviceTitle'"), R.id.title_my_devices, "field 'mMyDeviceTitle'");
    target.mMyDeviceSection = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.section_my_devices, "field 'mMyDeviceSection'"), R.id.section_my_devices, "field 'mMyDeviceSection'");
    target.mMyDeviceName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.device_name, "field 'mMyDeviceName'"), R.id.device_name, "field 'mMyDeviceName'");
    target.mMyDeviceBattery = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.battery_level, "field 'mMyDeviceBattery'"), R.id.battery_level, "field 'mMyDeviceBattery'");
    target.mMyDeviceVolume = (Switch) finder.castView((View) finder.findRequiredView(source, R.id.volume_switch, "field 'mMyDeviceVolume'"), R.id.volume_switch, "field 'mMyDeviceVolume'");
    target.mLayoutVolume = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.layout_volume, "field 'mLayoutVolume'"), R.id.layout_volume, "field 'mLayoutVolume'");
    // The dividers are plain View fields, so no cast is needed and only the presence check
    // applies.
    target.mDividerVolume = (View) finder.findRequiredView(source, R.id.divider_volume, "field 'mDividerVolume'");
    target.mGt1DevicesSection = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.section_gt_devices, "field 'mGt1DevicesSection'"), R.id.section_gt_devices, "field 'mGt1DevicesSection'");
    target.mLinxDevicesSection = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.section_linx_devices, "field 'mLinxDevicesSection'"), R.id.section_linx_devices, "field 'mLinxDevicesSection'");
    target.mAutoShotSwitch = (Switch) finder.castView((View) finder.findRequiredView(source, R.id.autoshot_switch, "field 'mAutoShotSwitch'"), R.id.autoshot_switch, "field 'mAutoShotSwitch'");
    target.mLayoutAutoshot = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.layout_autoshot, "field 'mLayoutAutoshot'"), R.id.layout_autoshot, "field 'mLayoutAutoshot'");
    target.mDividerAutoshot = (View) finder.findRequiredView(source, R.id.divider_autoshot, "field 'mDividerAutoshot'");
    target.mLayoutBattery = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.layout_battery, "field 'mLayoutBattery'"), R.id.layout_battery, "field 'mLayoutBattery'");
    target.mDividerBattery = (View) finder.findRequiredView(source, R.id.divider_battery, "field 'mDividerBattery'");
    target.mMyDeviceFirmware = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.firmware, "field 'mMyDeviceFirmware'"), R.id.firmware, "field 'mMyDeviceFirmware'");
    target.mFirmwareSection = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.firmware_section, "field 'mFirmwareSection'"), R.id.firmware_section, "field 'mFirmwareSection'");
    target.mDividerClearData = (View) finder.findRequiredView(source, R.id.divider_clear_data, "field 'mDividerClearData'");
    target.mLayoutClearData = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.layout_clear_data, "field 'mLayoutClearData'"), R.id.layout_clear_data, "field 'mLayoutClearData'");
  }

  /**
   * Every field that bind sets is cleared here, and no view is left referenced from the target.
   */
  @Override public void unbind(BluetoothFragment target) {
    target.mBluetoothSwitch = null;
    target.mMyDeviceTitle = null;
    target.mMyDeviceSection = null;
    target.mMyDeviceName = null;
    target.mMyDeviceBattery = null;
    target.mMyDeviceVolume = null;
    target.mLayoutVolume = null;
    target.mDividerVolume = null;
    target.mGt1DevicesSection = null;
    target.mLinxDevicesSection = null;
    target.mAutoShotSwitch = null;
    target.mLayoutAutoshot = null;
    target.mDividerAutoshot = null;
    target.mLayoutBattery = null;
    target.mDividerBattery = null;
    target.mMyDeviceFirmware = null;
    target.mFirmwareSection = null;
    target.mDividerClearData = null;
    target.mLayoutClearData = null;
  }
}
