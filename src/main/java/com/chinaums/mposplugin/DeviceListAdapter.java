/*
 * Backs a list view of discovered Bluetooth devices in which at most one row is checked. addDevice
 * merges repeats by address. It also pre-selects a new device whose address equals the driver
 * identifier read at construction, unless something is already selected. toggleSelection flips one
 * row and unchecks the rest, keeping selectedDevice in step with the flags. getView inflates a row
 * only when no recycled view is given, and bindView fills it through the DeviceViewHolder tag.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class DeviceListAdapter extends BaseAdapter{

    private LinkedList<BluetoothDeviceInfo> devices = new LinkedList<BluetoothDeviceInfo>();

    private LayoutInflater inflater;

    private String driverIdentifier;

    /**
     * The device whose selected flag is true, or null when none is.
     */
    private BluetoothDeviceInfo selectedDevice;

    public DeviceListAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
        this.driverIdentifier = ScreenUtil.getDriverInfo().driverIdentifier;
    }

    public void clear() {
        if(devices != null) {
            // Empties the same LinkedList in place; selectedDevice is reset below so it cannot
            // refer to a removed device.
            devices.removeAll(devices);
        }
        selectedDevice = null;
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothDeviceInfo device) {
        boolean found = false;
        // Devices are keyed by address: a repeat with the same name returns without a refresh, and
        // a repeat with a new name only renames the stored entry, keeping its selection.
        for(BluetoothDeviceInfo d : devices) {
            if(d.address.equals(device.address)) {
                found = true;
                if(d.name.equals(device.name)) {
                    return;
                } else {
                    d.name = device.name;
                    break;
                }
            }
        }
        if(!found) {
            // Only a new device can be pre-selected, and only while nothing is selected, so a
            // choice already made is kept; StringUtils.equals accepts a null identifier.
            if(selectedDevice == null && StringUtils.equals(driverIdentifier, device.address)) {
                selectedDevice = device;
                device.selected = true;
            }
            devices.add(device);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        int i = 0;
        for(BluetoothDeviceInfo d : devices) {
            // Every row other than position is unchecked, so tapping the checked row leaves none
            // selected, and tapping another moves the selection there.
            if(i == position) {
                if(d.selected) {
                    d.selected = false;
                    selectedDevice = null;
                } else {
                    d.selected = true;
                    selectedDevice = d;
                }
            } else {
                d.selected = false;
            }
            ++i;
        }
        notifyDataSetChanged();
    }

    public BluetoothDeviceInfo getSelectedDevice() {
        return this.selectedDevice;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = createItemView(position);
        }
        bindView(convertView, position);
        return convertView;
    }

    private View createItemView(int position) {
        View convertView = inflater.inflate(R.layout.umsmpospi_device_list_item, null);
        DeviceViewHolder viewHolder = new DeviceViewHolder();
        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
        viewHolder.checkBox.setGravity(Gravity.CENTER);
        viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
        viewHolder.nameView.setGravity(Gravity.CENTER);
        convertView.setTag(viewHolder);
        return convertView;
    }

    private void bindView(View convertView, int position) {
        BluetoothDeviceInfo info = (BluetoothDeviceInfo) getItem(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) convertView.getTag();
        viewHolder.checkBox.setChecked(info.selected);
        viewHolder.nameView.setSelected(info.selected);
        // An empty name, including one that was null, falls back to the address.
        if(TextUtils.isEmpty(info.name)) {
            viewHolder.nameView.setText(info.address);
        } else {
            viewHolder.nameView.setText(info.name);
        }
    }

    class DeviceViewHolder {
        CheckBox checkBox;
        TextView nameView;

        private DeviceViewHolder() {}
    }
}
