/*
 * Adds helper methods to the native activity. onCreate caches the SDK level and the clipboard
 * service, and the clipboard methods depend on that service. The other methods return the external
 * files path, run asset setup through PingwinInit, and read the first non-empty DNS system
 * property through reflection.
 */
package com.cysavio.pingwin;

import android.app.NativeActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class PingwinNativeActivity extends NativeActivity
{
    private ClipboardManager clipboard=null;
    private int sdk;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getting the sdk version of the target device
        sdk = Build.VERSION.SDK_INT;

        // getting the clipboard
        clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
    }


    /**
     * Returns the location of the external files storage
     *
     * @return
     */
    public String getExternalFilesDir()
    {
        String dir=null;

        // With a null type this gives the app's own external directory, or null when that storage
        // is unavailable, in which case this method returns null.
        File file = getExternalFilesDir(null);
        if(file!=null){
            dir=file.getAbsolutePath();
        }

        return dir;
    }


    public void init(String dataPath) {
        PingwinInit.init(this, dataPath);
    }


    /**
     * Get dns
     *
     * @return
     */
    public String getDNS()
    {

        try {
            String ret="";
            // SystemProperties is not a public API, so it is reached by reflection; any failure
            // goes to the catch, which returns an empty string.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            // Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes= new Class[1];
            paramTypes[0]= String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);

            // Parameters
            String[] params = new String[]{"net.dns1","net.dns2","net.dns3","net.dns4"};
            // Properties are checked in order from net.dns1 to net.dns4, stopping at the first
            // non-empty one. For example, if net.dns1 is empty and net.dns2 is set, the value of
            // net.dns2 is returned; if none is set, the result is empty.
            for (String p : params){
                String val=(String)get.invoke(null, p);
                if(val!=null && !val.isEmpty()){
                    Log.i("pingwin","Found dns: "+val);
                    ret=val;
                    break;
                }
            }

            return ret;
        }
        catch(Exception e) {
            Log.e("pingwin", "Exception getting dns: " + e.getLocalizedMessage());
        }

        return "";
    }


    /**
     * Clipboard methods
     *
     */

    public String getClipboardText()
    {
        // just getting the text
        return clipboard==null || clipboard.getText()==null?"":clipboard.getText().toString();
    }



    public void setClipboardText(String text)
    {
        // The clipboard is null until onCreate has run, so any text set before then is dropped.
        if(clipboard!=null)
        {
            clipboard.setText(text);
        }
    }
}
