/*
 * Turns state-machine update messages into JSON replies for the RPC client. A single Handler,
 * created on the first getInstance call, receives messages whose what is an update code and whose
 * arg1 carries a result. handleMessage builds an object with a "status" of "True" or "False" and a
 * "msg", then passes its text to the RpcServiceImpl instance's send_response. Some cases also set
 * the shared TagCache current operation, clear RpcServiceImpl.tagData or commit configuration to
 * cache, so these side effects run on the handler's thread in message order.
 */
package com.DRASANO.RpcSocket;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.DRASANO.TagCache.TagCache;
import com.DRASANO.statemachine.QRSAppStatemachine;

import org.json.JSONException;
import org.json.JSONObject;

public class EventHandler extends Handler {

    private static final String TAG = "RpcServer_EventHandler";
    /**
     * Message id used with postMsg and removeMessages. A pending message with this id is dropped
     * when an activation result arrives.
     */
    public static final int TIME_OUT = 100;
    /**
     * Fetched once when this handler is constructed, and every reply goes through this instance.
     */
    RpcServiceImpl RpcImpl = RpcServiceImpl.getRpcImplInstance();
    private static EventHandler mInstance = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that makes the first
     * call. That first call must therefore come from a thread with a prepared Looper, such as
     * JsonRpcService's LooperThread. Later calls return the same instance from any thread.
     */
    public static EventHandler getInstance() {
        if (mInstance == null) {
            mInstance = new EventHandler();
        }
        return mInstance; // This is a singleton class
    }

    /**
     * A delay of 0 queues the message at once. Any other value goes to sendMessageDelayed as
     * milliseconds, so postMsg(TIME_OUT, 5000) delivers the message about five seconds later
     * unless it is removed first.
     */
    public void postMsg(int msgId, int delay) {
        Message localMessage = obtainMessage(msgId);
        if (delay == 0) {
            sendMessage(localMessage);
        } else {
            sendMessageDelayed(localMessage, delay);
        }
    }

    @Override
    public void handleMessage(Message inputMessage) {
        Log.d(TAG, "msg = " + inputMessage.what);

        // Each message gets a new reply object, and cases that only log never send it.
        JSONObject response_msg =new JSONObject();
        switch (inputMessage.what) {
            case QRSAppStatemachine.UPDATE_ON_ACTIVATE:

                // Drops any queued TIME_OUT message so it is not delivered after the activation
                // result.
                removeMessages(TIME_OUT);
                Log.v(TAG, "Received UPDATE_ON_ACTIVATE : " + inputMessage.arg1);
                try {
                // An arg1 of 0 means success. Any other value is appended to the failure text, so
                // arg1 = 3 gives "Activation Failed due to :3".
                if (inputMessage.arg1 == 0) {
                        response_msg.put("status", "True");
                        response_msg.put("msg", "Activated Successfully from event handler");
                    }
                else {
                        response_msg.put("status", "False");
                        response_msg.put("msg", "Activation Failed due to :" + inputMessage.arg1);
                    }
                } catch (JSONException e) {
                    // A JSONException is rethrown as an unchecked exception and leaves
                    // handleMessage without sending a reply.
                    throw new RuntimeException(e);
                }
                // The reply is sent for success and failure alike.
                RpcImpl.send_response(response_msg.toString());
                break;

            case QRSAppStatemachine.UPDATE_ON_DEACTIVATE:
                Log.v(TAG, "Received UPDATE_ON_DEACTIVATE");

                try {
                    if (inputMessage.arg1 == 0){
                        response_msg.put("status", "True");
                        response_msg.put("msg", "Deactivated Successfully from event handler");
                    }
                    else {
                        response_msg.put("status", "False");
                        response_msg.put("msg", "Deactivated due to :" + inputMessage.arg1);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RpcImpl.send_response(response_msg.toString());

                break;
            case QRSAppStatemachine.UPDATE_ON_FETCHREADERCAP:
                Log.v(TAG, "Received UPDATE_ON_FETCHREADERCAP");
                break;
            case QRSAppStatemachine.UPDATE_ON_SCANSTOPPED:
                Log.v(TAG, "Received UPDATE_ON_SCANSTOPPED");

                try {
                    if (inputMessage.arg1 == 0){
                        response_msg.put("status", "True");
                        response_msg.put("msg", "Scan Stop Successfully from event handler");
                        // Only a successful stop resets the current operation. After a failure,
                        // TagCache keeps whatever operation was recorded.
                        TagCache.getTagCacheInstance().setCurrentOperation(TagCache.NO_OPERATION);
                    }
                    else {
                        response_msg.put("status", "False");
                        response_msg.put("msg", "Scan Stop Failed due to :" + inputMessage.arg1);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RpcImpl.send_response(response_msg.toString());

                break;
            case QRSAppStatemachine.UPDATE_ON_TAGREPORT:
                Log.v(TAG, "Received UPDATE_ON_TAGREPORT");
                // Tag reports are passed to update_inventorydata and get no status reply here.
                RpcImpl.update_inventorydata();

                break;
            case QRSAppStatemachine.UPDATE_ON_ACCESS_STARTED:
                Log.v(TAG, "Received UPDATE_ON_ACCESS_STARTED");
                try {
                    if (inputMessage.arg1 == 0){
                        response_msg.put("status", "True");
                        response_msg.put("msg", "Access started Successfully from event handler");
                    }
                    else {
                        response_msg.put("status", "False");
                        response_msg.put("msg", "Access start Failed due to :" + inputMessage.arg1);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RpcImpl.send_response(response_msg.toString());
                break;
            case QRSAppStatemachine.UPDATE_ON_ACCESS_STOPPED:
                Log.v(TAG, "Received UPDATE_ON_ACCESS_STOPPED");
                try {
                    if (inputMessage.arg1 == 0){
                        response_msg.put("status", "True");
                        response_msg.put("msg", "Access stop Successfully from event handler");
                    }
                    else {
                        response_msg.put("status", "False");
                        response_msg.put("msg", "Access stop Failed due to :" + inputMessage.arg1);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RpcImpl.send_response(response_msg.toString());
                break;
            case QRSAppStatemachine.UPDATE_ON_SCANSTARTED:
            // Search start shares this case and its "Scan Started" text. The only difference is
            // that a successful search records SEARCH_OPERATION in TagCache instead of
            // SCAN_OPERATION.
            case QRSAppStatemachine.UPDATE_ON_SEARCHSTARTED:
                Log.v(TAG, "Received UPDATE_ON_SCANSTARTED");
            try {
                if (inputMessage.arg1 == 0) {
                    response_msg.put("status", "True");
                    response_msg.put("msg", "Scan Started Successfully from event handler");
                    TagCache.getTagCacheInstance().setCurrentOperation(inputMessage.what == QRSAppStatemachine.UPDATE_ON_SCANSTARTED
                            ? TagCache.SCAN_OPERATION : TagCache.SEARCH_OPERATION);
                }
                else {
                    response_msg.put("status", "False");
                    response_msg.put("msg", "Scan Start Failed due to :" + inputMessage.arg1);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The collected tag text is cleared whether the start succeeded or failed, before the
            // reply is sent.
            RpcServiceImpl.tagData.setLength(0);
            RpcImpl.send_response(response_msg.toString());

            break;
            case QRSAppStatemachine.UPDATE_ON_CONFIG_APPLIED:
                Log.v(TAG, "Received UPDATE_ON_CONFIG_APPLIED");
                try {
                if (inputMessage.arg1 == 0){
                        // On success the configuration is committed to cache before the reply is
                        // built, so the client receives True only after commit_to_cache has
                        // returned.
                        RpcImpl.commit_to_cache();
                        response_msg.put("status", "True");
                        response_msg.put("msg", "CONFIG_APPLIED Successfully from event handler");
                }
                else {
                    response_msg.put("status", "False");
                    response_msg.put("msg", "CONFIG_APPLIED Failed due to :" + inputMessage.arg1);
                }
                }catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                RpcImpl.send_response(response_msg.toString());
            break;

            case QRSAppStatemachine.UPDATE_ON_FETCHCONFIG:
                Log.v(TAG, "Received UPDATE_ON_FETCHCONFIG");
            try {
                if (inputMessage.arg1 == 0){
                    // As with an applied configuration, a fetched one is committed to cache before
                    // the True reply is built.
                    RpcImpl.commit_to_cache();
                    response_msg.put("status", "True");
                    response_msg.put("msg", "FETCHCONFIG Successfully from event handler");
                }
                else {
                    response_msg.put("status", "False");
                    response_msg.put("msg", "FETCHCONFIG Failed due to :" + inputMessage.arg1);
                }
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
            RpcImpl.send_response(response_msg.toString());
            break;

            case QRSAppStatemachine.UPDATE_ON_UNSUPPORTEDCONFIGURATION:
                Log.v(TAG, "Received UPDATE_ON_UNSUPPORTEDCONFIGURATION");
                try {
                // Always reported as a failure, whatever arg1 holds.
                response_msg.put("status", "False");
                response_msg.put("msg", "UNSUPPORTEDCONFIGURATION Received from event handler");
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
            RpcImpl.send_response(response_msg.toString());
            break;
            case QRSAppStatemachine.UPDATE_ON_ACCESS_FAILED:
                Log.v(TAG, "Received UPDATE_ON_ACCESS_FAILED");
            try {
                // Always a failure reply, and arg1 is not read.
                response_msg.put("status", "False");
                response_msg.put("msg", "ACCESS FAILED Received from event handler");

            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
            RpcImpl.send_response(response_msg.toString());
            break;

            case QRSAppStatemachine.UPDATE_ON_TAGSTORAGESETTING:
                Log.v(TAG, "Received UPDATE_ON_TAGSTORAGESETTING");
                try {
                // Here arg1 is a count rather than an error code. Zero or more counts as success
                // and is echoed as the maximum, so arg1 = 500 gives "Max Number of Tags Count:
                // 500". Only a negative value fails.
                if (inputMessage.arg1 >= 0) {
                    response_msg.put("status", "True");
                    response_msg.put("msg", "Max Number of Tags Count: " + inputMessage.arg1);
                }
                else {
                    response_msg.put("status", "False");
                    response_msg.put("msg", "TAGSTORAGESETTING Failed due to: " + inputMessage.arg1);
                }
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
            RpcImpl.send_response(response_msg.toString());
            break;
            case QRSAppStatemachine.UPDATE_ON_FETCHRSSISTARTED:
                Log.v(TAG, "Received UPDATE_ON_FETCHRSSISTARTED : " + inputMessage.arg1);
                try {
                if (inputMessage.arg1 == 0) {
                    response_msg.put("status", "True");
                    response_msg.put("msg", "FETCH RSSI STARTED Successfully from event handler");
                    // A successful start marks fetch RSSI as the current operation in TagCache.
                    TagCache.getTagCacheInstance().setCurrentOperation(TagCache.FETCHRSSI_OPERATION);
                }
                else {
                    response_msg.put("status", "False");
                    response_msg.put("msg", "FETCH RSSI STARTED Failed due to :" + inputMessage.arg1);
                }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // As with scan start, the tag text buffer is emptied on both success and failure.
                RpcServiceImpl.tagData.setLength(0);
                RpcImpl.send_response(response_msg.toString());
            break;
            // Codes not listed above get no reply, and the same holds for UPDATE_ON_FETCHREADERCAP
            // apart from its log line.
            default:
                break;
        }
    }

}
