/*
 * Holds the state the channel handler reaches through the activity. This is the link from the
 * launching or latest intent, and the reply waiting on a permission request, which
 * onRequestPermissionsResult answers and clears. runInBackground runs a task on a new thread and
 * posts its result or error back through a main-looper Handler.
 */
package com.barbershop.sms_forwarder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.sms.ChannelHandler;

import java.util.concurrent.Callable;

import replies.Reply;

/** The activity that hosts the Flutter UI; the engine hands its method calls to channelHandler. */
public class MainActivity extends Activity {
    public final String[] requiredPermissions = {Manifest.permission.RECEIVE_SMS};

    // The requestSms reply that waits for the permission answer.
    public Reply permissionCallback;

    // The link the activity was opened with, until pendingLink hands it out.
    public String lastDataUri;

    public ChannelHandler channelHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastDataUri = getIntent().getDataString();
        channelHandler = new ChannelHandler(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        lastDataUri = intent.getDataString();
    }

    public boolean hasSmsPermissions() {
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 42 is the code that requestSms asks with, as ChannelTest checks; a result for any other
        // code leaves the reply waiting.
        if (requestCode == 42 && permissionCallback != null) {
            // The answer rechecks which permissions are granted now instead of reading
            // grantResults. Clearing the reply afterwards means a repeated result sends nothing.
            permissionCallback.success(hasSmsPermissions());
            permissionCallback = null;
        }
    }

    /** Runs the task off the main thread and answers on the main thread. */
    public void runInBackground(Reply reply, Callable<?> task) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Object value = task.call();
                main.post(() -> reply.success(value));
            } catch (Exception e) {
                // Only Exception is caught, so an Error from the task ends the thread and no reply
                // is ever sent; the message may be null.
                main.post(() -> reply.error("error", e.getMessage(), null));
            }
        }, "channel-task").start();
    }
}
