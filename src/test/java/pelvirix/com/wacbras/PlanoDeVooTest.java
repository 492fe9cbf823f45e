/*
 * Drives MapsActivity's flight-plan and position-sending menus through helpers inherited from
 * ComServidor. The first test builds a three-aerodrome plan and binds the legs dialog's rows
 * directly through its adapter. It checks the leg text and how altitude edits reach both the
 * adapter's list and MapsActivity's static list, including when a row view is reused. The second
 * test runs BackgroundService's work on its own thread and feeds it GPS fixes. It waits for each
 * fix to reach the server as a POST body, then interrupts the work and destroys the service.
 */
package pelvirix.com.wacbras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlanoDeVooTest extends ComServidor {

    private static ListView abrirPlano(MapsActivity maps) {
        clicarMenu(maps, "Plano de voo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Plano de voo", shadowOf(dialog).getTitle().toString());
        // Pending main-looper tasks run before the dialog's ListView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(dialog).getView();
    }

    /** Binds a row of the legs list, as the list does when it lays the row out. */
    private static View linha(ListView pernas, int posicao) {
        // A null convertView makes the adapter inflate a new row on each call.
        return pernas.getAdapter().getView(posicao, null, pernas);
    }

    private static String perna(ListView pernas, int posicao) {
        return ((TextView) linha(pernas, posicao).findViewById(R.id.edtPerna)).getText().toString();
    }

    @Test
    public void pernasDoPlanoDeVoo() {
        // These static lists outlive any single activity and test, so they are cleared first to
        // keep legs from earlier runs out of the counts.
        MapsActivity.planoDeVoo.clear();
        MapsActivity.listAltitudePernasPlanoDeVoo.clear();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Adding three aerodromes in turn gives two legs, SBPG to SBCT and SBCT to SBGR, and each
        // leg's altitude starts as "0".
        for (String icao : new String[]{"SBPG", "SBCT", "SBGR"}) {
            abrirAerodromo(maps, icao);
            clicar(R.id.btn1);
        }
        ListView pernas = abrirPlano(maps);
        assertEquals(2, pernas.getAdapter().getCount());
        assertEquals("SBPG -> SBCT", perna(pernas, 0));
        assertEquals("SBCT -> SBGR", perna(pernas, 1));
        assertEquals(Arrays.asList("0", "0"), MapsActivity.listAltitudePernasPlanoDeVoo);

        customAdapterPernas adapter = (customAdapterPernas) pernas.getAdapter();
        TextView altitude = linha(pernas, 1).findViewById(R.id.edtAltitudePerna);
        altitude.setText("5500");
        // Typing in the altitude field updates the adapter's list and MapsActivity's static list
        // together; clearing the field stores "0", not an empty string.
        assertEquals("5500", adapter.listAltitudePernasPlanoDeVoo.get(1));
        assertEquals(Arrays.asList("0", "5500"), MapsActivity.listAltitudePernasPlanoDeVoo);
        altitude.setText("");
        assertEquals("0", adapter.listAltitudePernasPlanoDeVoo.get(1));
        assertEquals(Arrays.asList("0", "0"), MapsActivity.listAltitudePernasPlanoDeVoo);

        // opened again, its rows bound again
        pernas = abrirPlano(maps);
        // Binding each row twice must give the same leg text both times.
        for (int vez = 0; vez < 2; vez++) {
            assertEquals("SBPG -> SBCT", perna(pernas, 0));
            assertEquals("SBCT -> SBGR", perna(pernas, 1));
        }

        // scrolled: row 0's view taken again for row 1 keeps each altitude in its own row
        adapter = (customAdapterPernas) pernas.getAdapter();
        // Row 0's view is rebound to position 1. Text typed before rebinding ("1000") must land in
        // leg 0, and text typed after ("2500") in leg 1, so the earlier binding must no longer
        // write to leg 0.
        View reciclada = linha(pernas, 0);
        ((TextView) reciclada.findViewById(R.id.edtAltitudePerna)).setText("1000");
        adapter.getView(1, reciclada, pernas);
        ((TextView) reciclada.findViewById(R.id.edtAltitudePerna)).setText("2500");
        assertEquals(Arrays.asList("1000", "2500"), MapsActivity.listAltitudePernasPlanoDeVoo);

        // a leg to a point still named "ICAO" shows no other leg's text
        abrirAerodromo(maps, "ICAO");
        clicar(R.id.btn1);
        pernas = abrirPlano(maps);
        // Row 1's view, still holding "SBCT -> SBGR", is rebound to leg 2, whose end point is
        // "ICAO"; the leg field must come back empty.
        View linhaIcao = pernas.getAdapter().getView(2, linha(pernas, 1), pernas);
        assertEquals("", ((TextView) linhaIcao.findViewById(R.id.edtPerna)).getText().toString());
    }

    @Test
    public void enviarPosicao() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Choosing the menu item must leave job 10 pending, and that job must target
        // BackgroundService.
        clicarMenu(maps, "Enviar posição");
        JobScheduler agendador = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(agendador.getPendingJob(10));
        assertEquals(BackgroundService.class.getName(), agendador.getPendingJob(10).getService().getClassName());

        // Fine-location permission is granted before the service is created.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundService servico = Robolectric.buildService(BackgroundService.class).create().get();
        LocationManager localizacao = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // onHandleWork runs on its own thread so the test can feed fixes and wait while it works.
        // Making it a daemon keeps a stuck thread from holding the JVM open.
        Thread envios = new Thread(() -> servico.onHandleWork(new Intent(context, BackgroundService.class)));
        envios.setDaemon(true);
        envios.start();
        for (double[] fixo : new double[][]{{-25.1844, -50.1447}, {-23.4356, -46.4731}}) {
            Location gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLatitude(fixo[0]);
            gps.setLongitude(fixo[1]);
            shadowOf(localizacao).simulateLocation(gps);
            // The expected text uses Java's double formatting, so for the first fix it is
            // "latitude": -25.1844, "longitude": -50.1447,. The service's POST body must write the
            // numbers the same way.
            String posicao = "\"latitude\": " + fixo[0] + ", \"longitude\": " + fixo[1] + ",";
            esperar("um POST com " + posicao, () -> servidor.recebidos().stream().anyMatch(corpo -> corpo.contains(posicao)));
        }
        // The first body received must open with the id field set to "1".
        assertTrue(servidor.recebidos().get(0).startsWith("{\"id\": \"1\""));

        // the system stops the work by interrupting it, and the service's end stops the GPS
        envios.interrupt();
        // join waits at most five seconds; isAlive then shows whether the interrupt actually ended
        // the work.
        envios.join(5000);
        assertFalse(envios.isAlive());
        servico.onDestroy();
        // After onDestroy, no location listener may remain registered.
        assertTrue(shadowOf(localizacao).getLocationUpdateListeners().isEmpty());
    }
}
