/*
 * Lets a producer post an event as an action string plus arbitrary content.
 */
package com.veldatix.screenrecord2.event;

public interface IEventCreation {

    public void onNewEvent(String action,Object content);

}
