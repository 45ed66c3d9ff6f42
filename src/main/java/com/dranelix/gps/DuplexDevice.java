package com.dranelix.gps;

/**
 * An interface for devices that are able to both send and receive
 * data from some endpoint.
 */
public interface DuplexDevice extends InputDevice, OutputDevice
{
}
