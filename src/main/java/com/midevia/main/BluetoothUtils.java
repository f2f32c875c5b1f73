/*
 * Builds the one BLE scan filter and the scan settings that CgmModule hands to startScan on each
 * 40-second scan cycle.
 */
package com.midevia.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtils {
    public static List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ParcelUuid parcelUuid = ParcelUuid.fromString("0000F000-0000-1000-8000-00805F9B34FB");
        // The second argument of setServiceUuid is a bit mask, so a device passes only if its
        // service UUID matches the first value in the bits the mask sets; with one filter in the
        // list, every reported device has met this test.
        builder.setServiceUuid(ParcelUuid.fromString("0000F001-0000-1000-8000-00805F9B34FB"), parcelUuid);
        scanFilters.add(builder.build());
        return scanFilters;
    }

    public static ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // 扫描模式：连续扫描。
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // Aggressive match mode reports a device after fewer advertisements are seen.
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        // 支持批量扫描时也不延迟，立即回调扫描结果
        if (BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
            builder.setReportDelay(0L);
        }
        // 这些结果发生在蓝牙蓝牙设备被发现的时候
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return builder.build();
    }
}
