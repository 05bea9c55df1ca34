/*
 * Runs a background Android service that opens either an SSH port-forward (JSch) or a PSK TLS
 * tunnel (stunnel) on a local port, then asks MainActivity to bring up the VPN once the tunnel
 * exists. onStartCommand picks the mode from the "type" extra, and startTunnel launches the
 * matching AsyncTask along with a 5-second CountDownTimer watchdog. The task's result comes back
 * on the main thread through onSSHOpened or onStunnelOpened, which set is_tunnel_created_success.
 * If that flag is still false when the timer finishes, the watchdog cancels the task and calls
 * stopTunnel. stopTunnel is the shared teardown for every path and tolerates fields that are still
 * null.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.blinkt.openvpn.base.VPNActivity;
import de.fwinkel.android_stunnel.PreSharedKey;
import de.fwinkel.android_stunnel.SSLCipher;
import de.fwinkel.android_stunnel.Stunnel;
import de.fwinkel.android_stunnel.StunnelBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class XD_TUNNEL extends Service {
    SSHTask sshTask;
    StunnelTask stunnelTask;
    CountDownTimer countDownTimer;

    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static XD_TUNNEL ourInstance;
    public static XD_TUNNEL getInstance() {
        return ourInstance;
    }
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /**
     * Written by the callbacks on the main thread and read by the watchdog's onFinish; only a true
     * value stops the watchdog from tearing the tunnel down.
     */
    private boolean is_tunnel_created_success=false;
    /**
     * Overwritten from field 4 of the stored preference string by whichever task ran last;
     * stopTunnel uses it to remove the SSH forward.
     */
    private int local_port_ = 8585;

    private Stunnel stunnel;
    private Session session;
    private JSch jsch;
    private void onSSHOpened(Session session) {
        if (session == null)
            return; // every attempt failed: the watchdog stops the tunnel and warns
        // Set before connectVpn so the watchdog sees success even if connectVpn is slow; the
        // stored session is what stopTunnel later disconnects.
        is_tunnel_created_success=true;
        this.session=session;
        MainActivity.getInstance().connectVpn();
    }

    /**
     * Handles the stunnel task returning null: it stops the VPN, clears the success flag and stops
     * the watchdog so it does not fire a second teardown.
     */
    private void onStunnelError() {
        VPNActivity.getInstance().stopVpn();
        is_tunnel_created_success = false;
        try{
            countDownTimer.cancel();
        }catch (Exception e){}
    }
    private void onStunnelOpened(final Stunnel stunnel) {
        if (stunnel == null)
        {
            onStunnelError();
            return;
        }
        is_tunnel_created_success = true;
        this.stunnel = stunnel;
        MainActivity.getInstance().connectVpn();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ourInstance=XD_TUNNEL.this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopTunnel();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent reaches this point when the system restarts the service, so the service
        // shuts itself down instead of starting a tunnel.
        if(intent==null)
        {
            stopTunnel();
            stopSelf();
            return START_STICKY;
        }
        Bundle extras=intent.getExtras();
        // Falls back to the SSH mode when the extra is absent; any value other than "xd_sh" or
        // "xd_tunnel" starts nothing.
        String type = extras.getString("type", "xd_sh");
        startTunnel(type);
        return START_NOT_STICKY;
    }

    public void startTunnel(final String type) {
        if (type.equals("xd_sh"))
        {
            // SSH TASK

            sshTask=new SSHTask(this);
            is_tunnel_created_success=false;
            try
            {
                // Throws NullPointerException on the first start, when no timer exists yet; the
                // empty catch swallows it.
                countDownTimer.cancel();
            }
            catch (Exception e){}
            sshTask.execute();
            // Finishes 5 s after start and ticks every 1 s; the ticks only log the task status.
            countDownTimer=new CountDownTimer(5*1000,1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->",sshTask.getStatus()+" | "+millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    Log.e("---->",sshTask.getStatus()+":::");
                    if (!is_tunnel_created_success)
                    {
                        Log.e("---->","ERROR TUNNEL");
                        // cancel(true) interrupts the background thread, so AsyncTask calls
                        // onCancelled(result) in place of onPostExecute and no late success
                        // reaches connectVpn.
                        sshTask.cancel(true);
                        stopTunnel();
                        try{
                            MainActivity.getInstance().animation_toast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e){}
                    }
                }
            };
            countDownTimer.start();
        }
        else if (type.equals("xd_tunnel"))
        {
            //TUNNEL
            stunnelTask=new StunnelTask(this);
            is_tunnel_created_success=false;
            try
            {
                countDownTimer.cancel();
            }
            catch (Exception e){}

            stunnelTask.execute();
            countDownTimer=new CountDownTimer(5*1000,1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->",stunnelTask.getStatus()+" | "+millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    Log.e("---->",stunnelTask.getStatus()+":::");
                    if (!is_tunnel_created_success)
                    {
                        Log.e("---->","ERROR TUNNEL");
                        stunnelTask.cancel(true);
                        stopTunnel();
                        try{
                            MainActivity.getInstance().animation_toast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e){}
                    }
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Each step sits in its own try block, so a null task, timer or activity instance does not
     * stop the remaining steps from running.
     */
    public void stopTunnel() {

        if (stunnel != null)
        {
            try
            {
                stunnel.close();
            }
            catch (IOException ignored)
            {
            }
            stunnel = null;
        }
        try
        {
            sshTask.cancel(true);
        }
        catch (Exception e){}
        try
        {
            stunnelTask.cancel(true);
        }
        catch (Exception e){}

        try
        {
            VPNActivity.getInstance().stopVpn();
        }
        catch (Exception e){}
        try
        {
            MainActivity.getInstance().lottie_disconnected();
        }
        catch (Exception e){}
        try {
            countDownTimer.cancel();
        }catch (Exception e){}

        try
        {
            System.out.println("CLOSE SSH RUNNED");
            if (session != null)
            {
                // The session is disconnected only when it still has a local forward; a session
                // with none is left as it is.
                if (session.getPortForwardingL().length > 0) {
                    System.out.println("SESSION IS UNBIND ADDRESS");
                    session.delPortForwardingL("127.0.0.1", local_port_);
                    session.disconnect();
                }
            }

        }
        catch (JSchException e)
        {
            e.printStackTrace();
        }

        jsch = null;
    }

    private class StunnelTask extends AsyncTask<JSONObject, Void, Stunnel> {
        private final WeakReference<XD_TUNNEL> service;

        public StunnelTask(XD_TUNNEL context) {
            this.service = new WeakReference<>(context);
        }

        @Override
        protected Stunnel doInBackground(JSONObject... objects) {
            XD_TUNNEL context = service.get();
            Stunnel stunnel;
            try
            {
                // Fields are read by splitting on ":" at indices 0–4 (server, port, two PSK
                // strings, local port); a missing field or a non-numeric port throws an unchecked
                // exception that this catch does not handle.
                pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
                editor = pref.edit();
                String key = "xd_tunnel";
                String value = "tunnel.example:443:xd:YOUR_TUNNEL_SECRET";
                String val = pref.getString(key, value);

                String tunn_srv = val.split(":")[0];
                int tunn_port = Integer.parseInt(val.split(":")[1]);
                String tunn_psk = val.split(":")[2];
                String pre_auth = val.split(":")[3];
                local_port_ = Integer.parseInt(val.split(":")[4]);

                // Builds one client service that accepts on the local port and forwards over TLS
                // restricted to PSK ciphers to the configured server; start() launches the stunnel
                // process.
                stunnel = new StunnelBuilder(context)
                    .addService()
                    .client(true)
                    .acceptLocal(local_port_)
                    .connect(tunn_srv, tunn_port)
                    .ciphers(SSLCipher.PSK)
                    .pskSecrets(new PreSharedKey(tunn_psk, pre_auth))
                    .apply()
                    .start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                stunnel = null;
            }
            return stunnel;
        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            is_tunnel_created_success=false;
            try{
                countDownTimer.cancel();
            }catch (Exception e){}
        }
        @Override
        protected void onCancelled(Stunnel stunnel)
        {
            // AsyncTask's default onCancelled(result) calls onCancelled(), so the flag reset and
            // timer cancel run twice; closing the stunnel here releases a tunnel that finished
            // starting after cancellation.
            super.onCancelled(stunnel);
            is_tunnel_created_success=false;
            try{
                countDownTimer.cancel();
            }catch (Exception e){}
            try{
                if (stunnel != null) stunnel.close();
            }catch (Exception e){}
        }
        @Override
        protected void onPostExecute(Stunnel stunnel) {
            // Runs on the main thread only when the task was not cancelled; a null result is
            // routed to onStunnelError.
            onStunnelOpened(stunnel);
        }
    }

    private class SSHTask extends AsyncTask<JSONObject, Void, Session> {
        private final WeakReference<XD_TUNNEL> service;

        public SSHTask(XD_TUNNEL context) {
            this.service = new WeakReference<>(context);
        }

        @Override
        protected com.jcraft.jsch.Session doInBackground(JSONObject... objects) {
            pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
            editor = pref.edit();
            String key = "xd_sh";
            String value = "tunnel.example:443:xd:YOUR_TUNNEL_SECRET";
            String val = pref.getString(key, value);

            // get ssh config
            String host_ = val.split(":")[0];
            int port = Integer.parseInt(val.split(":")[1]);
            String pass = val.split(":")[2];
            String user = val.split(":")[3];

            // get port forwarding config
            local_port_ = Integer.parseInt(val.split(":")[4]);
            String remote_host = val.split(":")[5];
            int remote_port = Integer.parseInt(val.split(":")[6]);

            Log.e("======>",user+" | "+host_+" | "+port);
            // Up to five connection attempts; the first success returns at once, and after five
            // failures null is returned.
            for (int i = 0; i < 5; i ++)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                jsch = new JSch();
                try
                {
                    // Removes the previous session's forward first so the same local port can be
                    // bound again by the new session.
                    if (session != null)
                    {
                        if (session.getPortForwardingL().length > 0)
                        {
                            session.delPortForwardingL("127.0.0.1", local_port_);
                            session.disconnect();
                            session = null;
                        }
                    }
                    session = jsch.getSession(user, host_, port);
                    session.setPassword(pass);
                    session.setConfig("StrictHostKeyChecking", "no");
                    // Socket timeout in milliseconds for the connect and later reads.
                    session.setTimeout(5000);
                    // The forward is registered before connect(); JSch opens the listener once the
                    // session is connected.
                    session.setPortForwardingL("127.0.0.1", local_port_, remote_host, remote_port);
                    session.connect();
                    return session;
                }
                catch (JSchException e)
                {
                    // Cleans up a partially set up session so the next attempt can reuse the local
                    // port.
                    if (session != null)
                    {
                        try
                        {
                            Log.e("SSH", "SESIOOOOOOOOOOOOOON CLOSEEEEEEEEED IN CATCHHHHHHHHHH");
                            if(session.getPortForwardingL().length > 0)
                            {
                                session.delPortForwardingL("127.0.0.1", local_port_);
                                session.disconnect();
                            }
                        } catch (JSchException e1) {
                            e1.printStackTrace();
                        }
                    }
                    Log.e("SSH", "CATCHED FROM SSH MANAGER(connectToSSH Method) " + e);
                }
            }

            return null;
        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            is_tunnel_created_success=false;
            try{
                countDownTimer.cancel();
            }catch (Exception e){}
        }
        @Override
        protected void onCancelled(Session session)
        {
            super.onCancelled(session);
            is_tunnel_created_success=false;
            try{
                countDownTimer.cancel();
            }catch (Exception e){}
            // Disconnects a session that connected after the task was cancelled, since
            // onPostExecute will not hand it to onSSHOpened.
            if (session != null) session.disconnect();
        }
        @Override
        protected void onPostExecute(Session session)
        {
            onSSHOpened(session);
        }
    }
}
