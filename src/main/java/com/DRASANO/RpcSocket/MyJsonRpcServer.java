/*
 * Serves newline-delimited JSON-RPC requests over TCP, one client at a time. start accepts a
 * connection and handleClient reads it line by line until the client closes, so a second client
 * waits until the first disconnects. Each line is parsed as an object with a "method", an integer
 * "id" and an optional "params" array. The method name selects a call on an RpcServiceImpl created
 * for that connection, and the result is stored in a response object under "status", "msg" or
 * "result".
 */
package com.DRASANO.RpcSocket;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyJsonRpcServer {
    private static final String TAG = "RpcService_SnapTag";
    private ServerSocket serverSocket;
    /**
     * Holds the most recently accepted connection and is replaced on each accept.
     */
    public Socket clientSocket;
    public Context context;
    /**
     * The ServerSocket constructor binds the port, so a port already in use fails here with an
     * IOException before start is ever called.
     */
    public MyJsonRpcServer(int port, Context context) throws IOException {
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
        this.context = context;
    }
    /**
     * Closing the socket makes a blocked accept throw, which ends the loop in start.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void start() {
        try {
            // Runs until accept throws, for example after stop closes the server socket, and start
            // then returns.
            while (true) {
                Log.v(TAG, "Inside Server Socket Accept ");
                clientSocket = serverSocket.accept();
                // One client's read error (such as a reset) or bad request ends only that client.
                try {
                    handleClient(clientSocket);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    clientSocket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleClient(Socket clientSocket) throws IOException {
        String id_name = "id";
        // A new RpcServiceImpl is built for each connection and given this client's socket and the
        // context.
        RpcServiceImpl myService = new RpcServiceImpl(clientSocket,context);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            String inputLine;

            while (true) {
                Log.v(TAG, "Before socket read");
                // A null line means the client closed its side, which ends this client normally.
                if ((inputLine = in.readLine()) == null)
                    break;
                Log.v(TAG, "Recevied command : " + inputLine);
                // A line that is not a JSON object, or that lacks "method" or an integer "id",
                // throws a JSONException. That exception is rethrown as unchecked below and ends
                // this connection.
                JSONObject request = new JSONObject(inputLine);
                String method = request.getString("method");
                String params = null;
                // Only the first element of params is used, read as a string, and methods that
                // take named arguments parse that string again as a JSON object. An empty params
                // array throws here.
                if(request.has("params")) {
                    JSONArray paramsArray = request.getJSONArray("params");
                    params = paramsArray.getString(0);
                }
                JSONObject response = new JSONObject();
                // The request id is copied first so that every response carries it.
                response.put(id_name, request.getInt(id_name));

                if("inventory".equals(method)) {
                    // The params text becomes a map from top-level keys to their values, with
                    // nested objects and arrays left as org.json values. For example, a first
                    // params element of {"count":5} gives a map with count set to 5. Without
                    // params this parse throws and the connection ends.
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.inventory(paramMap));
                }
                else if ("fetch_rssi".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.fetch_rssi(paramMap));
                }
                else if ("search".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.search(paramMap));
                }
                else if ("access".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.access(paramMap));
                }
                else if ("activate_statemachine".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.activate_statemachine(paramMap));
                }
                else if("activate_QRSSM".equals(method)) {
                    // Methods without a map argument ignore any params that are sent.
                    response.put("status", myService.activate_QRSSM());
                }
                else if("save_all_prefilter".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.save_all_prefilter(paramMap));
                }
                else if("reset_prefilters".equals(method)) {
                    response.put("status", myService.reset_prefilters());
                }
                else if("reset_accessfilters".equals(method)) {
                    response.put("status", myService.reset_accessfilters());
                }
                else if("reset_accesssequence".equals(method)) {
                    response.put("status", myService.reset_accesssequence());
                }
                else if("set_MaxTagStorage".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.set_MaxTagStorage(paramMap));
                }
                else if("get_current_state".equals(method)) {
                    // get_config matches here, before the _config suffix test further down, so it
                    // never reaches internal_trigger_method.
                    response.put("status", myService.get_current_state());
                }
                else if("get_config".equals(method)) {
                    response.put("status", myService.get_config());
                }
                else if("deactivate".equals(method)) {
                    response.put("status", myService.deactivate());
                }
                else if("unique_tag_count".equals(method)) {
                    response.put("status", myService.unique_tag_count());
                }
                else if("fetchreadercap".equals(method)) {
                    response.put("status", myService.fetch_readercap());
                }
                else if("applyconfig".equals(method)) {
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.applyconfig(paramMap));
                }
                else if("purge_tag".equals(method)) {
                    Log.d(TAG, "inside purge tag  " + method);
                    response.put("status", myService.purge_tag());
                }

                else if("clear_list".equals(method)) {
                    Log.d(TAG, "inside clear list  " + method);
                    response.put("status", myService.clear_list());
                }
                else if("overpresets".equals(method)) {
                    Log.d(TAG, "inside overpresets  " + method);
                    JSONObject jsonParam = new JSONObject(params);
                    Map<String, Object> paramMap = new HashMap<>();
                    for (Iterator<String> it = jsonParam.keys(); it.hasNext(); ) {
                        String key = it.next();
                        paramMap.put(key, jsonParam.get(key));
                    }
                    response.put("status", myService.overpresets(paramMap));
                }
                else if ("inventorydata".equalsIgnoreCase(method)) {
                    // Only inventorydata is matched without regard to case, and its result goes
                    // under "msg" instead of "status".
                    response.put("msg", myService.inventorydata());
                }
                else if(method.endsWith("_config"))
                {
                    // Any other name ending in _config is passed with its raw params string, which
                    // may be null, to internal_trigger_method, and its result goes under "result".
                    response.put("result", myService.internal_trigger_method(method, params));
                    Log.d(TAG, "Data received : " + method);
                }
                else {
                    // Every other name goes to trigger_method. An empty params string is turned
                    // into null first, so "" and a missing params reach it the same way.
                    if ("".equals(params)) {
                        params = null;
                    }
                    Log.d(TAG, "ELSE condition : " + method);
                    response.put("result", myService.trigger_method(method, params));
                }
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as RuntimeException so they fit the IOException-only
            // signature. start catches them and closes the connection.
            throw new RuntimeException(e);
        }
    }
}
