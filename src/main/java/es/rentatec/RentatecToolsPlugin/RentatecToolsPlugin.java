package es.rentatec.RentatecToolsPlugin;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Device helpers called from Unity. The context must be non-null for the rotation and orientation
 * queries.
 */
public class RentatecToolsPlugin
{
    private Context context;
    
    public RentatecToolsPlugin(Context c) { context = c; }

    // Get the 3 letters ISO code of the current language

    public String GetDeviceLanguage() { return Locale.getDefault().getISO3Language(); }


    // Rotation methods

    public boolean IsAutoRotateEnabled() { return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1); }
    /**
     * Both checks can be false, for example with an undefined orientation, so they are not
     * negations of each other.
     */
    public boolean IsCurrentlyLandscape() { return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); }
    public boolean IsCurrentlyPortrait() { return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT); }

    // Disable the exception on File URIs Exposure

    public boolean DisableDeathOnFileUriExposure()
    {
        // Call the hidden StrictMode method through reflection on API 24 and above

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The method is looked up by name at runtime. If it is missing the call reports false,
            // while below API 24 nothing is done and true is returned.
            try
            {
                Method oMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                oMethod.invoke(null);
            }
            catch(Exception ex)
            {
                return false;
            }

        }

        return true;
    }
}
