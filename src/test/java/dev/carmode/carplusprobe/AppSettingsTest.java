/*
 * AppSettings under Robolectric: the output choice accepts LOCAL, BROWSER and CARPLAY only, and a
 * stored EasyConn output is reset to LOCAL when the settings are opened.
 */
package dev.carmode.carplusprobe;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {
  @Test public void outputRejectsEasyConnAndRecoversFromIt() {
    Context context = RuntimeEnvironment.getApplication();
    AppSettings settings = new AppSettings(context);
    settings.output(AppSettings.CARPLAY);
    assertTrue(new AppSettings(context).carPlay());
    assertThrows(IllegalArgumentException.class, () -> settings.output(AppSettings.EASYCONN));
    context.getSharedPreferences("receiver-v1", Context.MODE_PRIVATE).edit()
        .putInt("output-mode-v1", AppSettings.EASYCONN).commit();
    AppSettings reopened = new AppSettings(context);
    assertTrue(reopened.recoveredOutput());
    assertEquals(AppSettings.LOCAL, reopened.output());
  }
}
