/*
 * An Observer that registers with the shared MessageEventObservable as soon as it is constructed
 * and forwards each event's action and data to its callback. Call release when done; until then the
 * singleton keeps this object and its callback reachable and keeps delivering events.
 */
package com.veldatix.screenrecord2.event;

import java.util.Observable;
import java.util.Observer;

public class MessageExecute implements Observer {

    private MessageExecuteCallBack messageExecuteCallBack;

    public MessageExecute(MessageExecuteCallBack messageExecuteCallBack) {
        this.messageExecuteCallBack = messageExecuteCallBack;
        MessageEventObservable.getInstance().addObserver(this);
    }



    @Override
    public void update(Observable observable, Object data) {
        // The cast matches what onNewEvent sends; any other payload would throw ClassCastException
        // here.
        MessageEventObservable.MsgInfo msgInfo= (MessageEventObservable.MsgInfo) data;
        // With a null callback, events are received and silently dropped.
        if(messageExecuteCallBack!=null){
            messageExecuteCallBack.callBack(msgInfo.action,msgInfo.data);
        }
    }


    public interface MessageExecuteCallBack{
        void callBack(String action,Object content);
    }


    public void release(){
        MessageEventObservable.getInstance().deleteObserver(this);
    }

}
