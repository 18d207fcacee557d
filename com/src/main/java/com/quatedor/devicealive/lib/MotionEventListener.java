package com.quatedor.devicealive.lib;

/**
 * The type of the listener a Scene holds for motion events; Scene only drops it on detach.
 */
public interface MotionEventListener
{
}
