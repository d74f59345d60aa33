/*
 * Runs the JSON-RPC socket server as a foreground Android service. onCreate posts the foreground
 * notification, starts the service itself and opens the server on port 8080. It then starts two
 * threads: one prepares a Looper and creates the EventHandler on it, and the other runs the
 * blocking accept loop. onDestroy stops the server by closing its socket.
 */
package com.DRASANO.RpcSocket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonRpcService extends Service {
    private static final String CHANNEL_ID = "JsonRpcServiceChannel";
    private Context context;
    private MyJsonRpcServer server;
    private Thread serverThread;
    public Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        createNotificationChannel();

        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("JSON-RPC Service")
                .setContentText("Running in the background")
                .build());

        // Starting the service explicitly makes it a started service, so the START_STICKY result
        // from onStartCommand applies.
        Intent serviceIntent = new Intent(this,JsonRpcService.class);
        startService(serviceIntent);

        try {
            // The constructor binds the port. If binding fails, the IOException skips both threads
            // and the service stops itself.
            server = new MyJsonRpcServer(8080,context);
            // handler is set only once this thread has run, so it can be null for a short time
            // after onCreate returns.
            LooperThread looperThread = new LooperThread();
            looperThread.start();
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            serverThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    public class LooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must run before getInstance so that the new Handler binds to this
            // thread's Looper. loop() then blocks and delivers messages.
            Looper.prepare();
            handler = EventHandler.getInstance();
            Looper.loop();
        }
    }

    /**
     * Finds the process on the port with lsof and, if the first output line holds a process id,
     * kills it with kill -9. Only that first id is used, and any failure is printed and swallowed.
     */
    public static void killPort(int port) {
        try {
        // Find the process ID using the port
        Process process = Runtime.getRuntime().exec("lsof -t -i :" + port);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String processId = reader.readLine();
        reader.close();
        process.waitFor();

            // If the process ID is found, kill it
            if (processId != null && !processId.isEmpty()) {
                    Runtime.getRuntime().exec("kill -9 " + processId).waitFor();
                System.out.println("Port " + port + " has been freed.");
            }
            else {
                    System.out.println("No process is using port " + port);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Return START_STICKY to ensure the service is recreated if terminated
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An interrupt does not unblock ServerSocket.accept. Closing the socket in server.stop()
        // is what makes accept throw and ends the server loop.
        if (serverThread != null && serverThread.isAlive()) {
                serverThread.interrupt();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "JSON-RPC Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
