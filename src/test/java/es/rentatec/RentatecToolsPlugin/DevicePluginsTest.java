/*
 * Robolectric tests that call AutoRotateCheckPlugin and RentatecToolsPlugin side by side with the
 * application context. Both must read auto-rotate from Settings.System.ACCELEROMETER_ROTATION and
 * orientation from the current configuration, and RentatecToolsPlugin must give a three-letter
 * language code.
 */
package es.rentatec.RentatecToolsPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import es.rentatec.AutoRotateCheckPlugin.AutoRotateCheckPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** AutoRotateCheckPlugin and RentatecToolsPlugin, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void autoRotateIsEnabledOnlyWhenTheSystemSettingIsOne()
    {
        // The setting has not been written yet, and both plugins must then report false.
        assertFalse(new AutoRotateCheckPlugin(context).IsAutoRotateEnabled());
        assertFalse(new RentatecToolsPlugin(context).IsAutoRotateEnabled());

        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(new AutoRotateCheckPlugin(context).IsAutoRotateEnabled());
        assertTrue(new RentatecToolsPlugin(context).IsAutoRotateEnabled());
    }

    @Test
    public void orientationComesFromTheConfiguration()
    {
        AutoRotateCheckPlugin autoRotate = new AutoRotateCheckPlugin(context);
        RentatecToolsPlugin tools = new RentatecToolsPlugin(context);
        // Robolectric's default qualifiers give a portrait configuration.
        assertTrue(autoRotate.IsCurrentlyPortrait() && tools.IsCurrentlyPortrait());
        assertFalse(autoRotate.IsCurrentlyLandscape() || tools.IsCurrentlyLandscape());

        // Adds landscape to the current qualifiers; the plugins were built before this, so they
        // must read the configuration on each call, not once in the constructor.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(autoRotate.IsCurrentlyLandscape() && tools.IsCurrentlyLandscape());
        assertFalse(autoRotate.IsCurrentlyPortrait() || tools.IsCurrentlyPortrait());
    }

    @Test
    public void deviceLanguageIsTheThreeLetterCodeAndFileUrisCanBeAllowed()
    {
        // "spa" is the three-letter ISO code for Spanish; the default locale is changed before the
        // plugin is built.
        Locale.setDefault(new Locale("es", "ES"));
        RentatecToolsPlugin tools = new RentatecToolsPlugin(context);

        assertEquals("spa", tools.GetDeviceLanguage());
        assertTrue(tools.DisableDeathOnFileUriExposure());
    }
}
