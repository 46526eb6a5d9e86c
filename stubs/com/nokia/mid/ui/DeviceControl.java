/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * GameCanvas only declares a field of this type and calls nothing on it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
}
