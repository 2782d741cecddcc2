/*
 * Resolves this package's input method services the way the system does, by querying for the
 * InputMethod service intent with meta-data. The query must find exactly one service, EthiopicIME,
 * protected by the bind-input-method permission. Building an InputMethodInfo from it parses that
 * meta-data, whose settings activity must be FynGeezHelp and whose label must match the ime_name
 * string.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResManifestTest {

    /** Android's input method service finds keyboards this way and reads their method.xml. */
    @Test
    public void ethiopicImeResolvesAsInputMethodWithItsMethodXml() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ResolveInfo service = services.get(0);
        assertEquals(EthiopicIME.class.getName(), service.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, service.serviceInfo.permission);

        // This constructor parses the service's input method XML and throws XmlPullParserException
        // or IOException if it cannot, hence the throws clause on the test.
        InputMethodInfo info = new InputMethodInfo(context, service);
        assertEquals(FynGeezHelp.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(com.fs.tigrigna.keyboard.R.string.ime_name), info.loadLabel(pm).toString());
    }
}
