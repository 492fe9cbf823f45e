/*
 * Checks that the launcher intent opens MapsActivity with its map fragment, and that onMapReady
 * chooses tile overlays from the cartaSelecionada preference. camadas runs onMapReady against a
 * GoogleMap backed by a proxy IGoogleMapDelegate, so the test never needs a real map. The proxy
 * records the provider class of each addTileOverlay call, in order.
 */
package pelvirix.com.wacbras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void abreComoOLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so this
        // line also fails if the manifest loses its launcher entry.
        assertEquals(MapsActivity.class.getName(), launcher.getComponent().getClassName());
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launcher).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    @Test
    public void camadasDaCartaEscolhida() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // With no preference written, the layers match carta 3: the WAC provider, then the REA and
        // REH overlays, in that order.
        assertEquals(Arrays.asList(MyOfflineTileProvider.class, TileREAs.class, TileREH.class), camadas(activity));
        // Each carta is paired by index with its expected layers: 3 gives WAC, REA and REH; 0
        // gives ENRC LOW; 1 gives ENRC HIGH; 2 adds no overlay at all.
        int[] cartas = {3, 0, 1, 2};
        List<?>[] esperadas = {Arrays.asList(MyOfflineTileProvider.class, TileREAs.class, TileREH.class),
                Arrays.asList(TileENRCLOW.class), Arrays.asList(TileENRCHIGH.class), Arrays.asList()};
        for (int i = 0; i < cartas.length; i++) {
            // commit() writes synchronously, so the new carta is stored before onMapReady runs
            // again.
            activity.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putInt("cartaSelecionada", cartas[i]).commit();
            assertEquals("carta " + cartas[i], esperadas[i], camadas(activity));
        }
    }

    /** Runs onMapReady on a map whose delegate records the tile providers added to it. */
    private static List<Class<?>> camadas(MapsActivity activity) {
        // A fresh list on each call keeps one carta's overlays out of the next carta's check.
        List<Class<?>> providers = new ArrayList<>();
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addTileOverlay")) {
                        providers.add(((TileOverlayOptions) args[0]).getTileProvider().getClass());
                    }
                    // Every delegate call answers null, so onMapReady may only use delegate
                    // methods that return objects or void; one returning a primitive would throw
                    // NullPointerException.
                    return null;
                });
        activity.onMapReady(new GoogleMap(delegate));
        return providers;
    }
}
