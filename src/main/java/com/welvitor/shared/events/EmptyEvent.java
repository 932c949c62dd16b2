package com.welvitor.shared.events;

/**
 * Posted on the event bus when the contacts permission is granted.
 */
public class EmptyEvent {
}
