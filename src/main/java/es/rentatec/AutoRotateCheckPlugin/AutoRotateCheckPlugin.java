/*
 * Reports the device's system auto-rotate setting and current screen orientation, using the
 * Context passed to the constructor; each query reads live state per call.
 */
package es.rentatec.AutoRotateCheckPlugin;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

public class AutoRotateCheckPlugin {

    private Context context;

    public AutoRotateCheckPlugin(Context context){

        this.context = context;

    }

    public boolean IsAutoRotateEnabled(){

        // A missing setting falls back to 0, so it reads as disabled; only the value 1 counts as
        // enabled.
        return ( 1 == Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) );

    }

    public boolean IsCurrentlyLandscape(){

        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    }

    public boolean IsCurrentlyPortrait(){

        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    }


}
