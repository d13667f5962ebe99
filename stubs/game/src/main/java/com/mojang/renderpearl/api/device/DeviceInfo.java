// Stand-in for the game's device info: the backend's name and its clip depth range.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName, String renderer, boolean isZZeroToOne) {
}
