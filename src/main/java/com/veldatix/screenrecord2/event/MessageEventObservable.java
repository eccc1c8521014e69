/*
 * A single shared instance turns each onNewEvent call into a java.util.Observable notification. It
 * wraps the action and content in a MsgInfo, and every registered observer receives that object
 * synchronously on the posting thread.
 */
package com.veldatix.screenrecord2.event;

import java.util.Observable;

public class MessageEventObservable extends Observable implements IEventCreation {


    /**
     * The field is volatile so the double-checked lock in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile MessageEventObservable instance = null;
    private MessageEventObservable() {        }
    public static MessageEventObservable getInstance() {
        if (instance == null) {
            synchronized (MessageEventObservable.class) {
                if (instance == null) {
                    instance =new MessageEventObservable();
                }
            }
        }
        return instance;
    }


    @Override
    public void onNewEvent(String action, Object content) {
        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // again afterwards, so it is set on every call.
        setChanged();
        notifyObservers(new MsgInfo(action,content));
    }


    /**
     * The fields are package-private so that MessageExecute can read them directly.
     */
    public class MsgInfo {
        String action;
        Object data;

        public MsgInfo(String ac,Object obj) {
            action = ac;
            data = obj;
        }
    }

}
