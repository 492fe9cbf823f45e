/*
 * Hosts the map screen: once the map is ready, it stacks the offline chart tile layers named by
 * the stored "cartaSelecionada" preference, and its options menu opens the chart download screens
 * or dialogs for an aerodrome, the procedure charts, the flight plan and sending the position. The
 * aerodrome box feeds the static flight plan, whose codes and leg altitudes are appended together
 * and read back as legs by the plan dialog. The procedure chart downloads report back through a
 * local broadcast, which this activity registers in onCreate and drops in onDestroy. Its answer
 * lists the installed PDFs found under the app's files folder.
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main screen: the map with the offline chart layer that the last download chose.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Holds each leg's altitude as text. adicionarAoPlanoDeVoo keeps this list one entry shorter
     * than planoDeVoo once the plan has a code, because a leg is appended only from the second
     * code on, and each new leg starts at "0".
     */
    public static ArrayList<String> listAltitudePernasPlanoDeVoo = new ArrayList<String>();

    /**
     * The flight plan's aerodrome codes, in order: leg i goes from the i-th to the next. Static,
     * like the legs' altitudes above, so that the two stay in step.
     */
    static final ArrayList<String> planoDeVoo = new ArrayList<>();

    /** Options menu entries; the first ones open the chart download screens below, in order. */
    private static final String[] MENU = {"Baixar WAC, REA e REH", "Baixar ARC", "Baixar ENRC", "Baixar REA", "Baixar GPWS",
            "Aeródromo", "Cartas de procedimentos", "Plano de voo", "Enviar posição"};
    /**
     * Menu item ids are indexes into MENU, so ids 0 to 4 start these screens in this order; the
     * order must match MENU's first five titles.
     */
    private static final Class<?>[] TELAS_DE_DOWNLOAD = {Baixar.class, BaixarARC.class, BaixarENRC.class, BaixarREA.class, BaixarGPWS.class};

    /** Told by the procedure chart downloads ("minhaAcao") that their charts are unpacked. */
    private final BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this exact "mensagem" extra triggers the list; any other broadcast on the same
            // action is ignored.
            if ("chamarMetodoVoid".equals(intent.getStringExtra("mensagem"))) {
                mostrarCartasInstaladas();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The layout must hold a SupportMapFragment with id map; getMapAsync later calls
        // onMapReady on this activity.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The receiver is registered here and unregistered in onDestroy, so it is held only for
        // the activity's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(receptor, new IntentFilter("minhaAcao"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receptor);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each entry's id and order are its index in MENU, which onOptionsItemSelected uses to map
        // a click back to its title.
        for (int i = 0; i < MENU.length; i++) {
            menu.add(Menu.NONE, i, i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Example: "Baixar ENRC" has id 2, so it starts BaixarENRC.
        if (id < TELAS_DE_DOWNLOAD.length) {
            startActivity(new Intent(this, TELAS_DE_DOWNLOAD[id]));
            return true;
        }
        // Later ids are matched back to their title; a title with no case here falls through to
        // the superclass.
        switch (MENU[id]) {
            case "Aeródromo":
                pedirAerodromo();
                return true;
            case "Cartas de procedimentos":
                mostrarCartasDeProcedimentos();
                return true;
            case "Plano de voo":
                mostrarPlanoDeVoo();
                return true;
            case "Enviar posição":
                // The position is sent through work queued on BackgroundService, with a plain
                // intent that carries no extras.
                BackgroundService.enqueueWork(this, new Intent(this, BackgroundService.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the code in a one-field dialog. OK trims and upper-cases the text, so " sbpg "
     * becomes "SBPG", before the aerodrome box opens.
     */
    private void pedirAerodromo() {
        EditText edtIcao = new EditText(this);
        edtIcao.setHint("ICAO");
        new AlertDialog.Builder(this)
                .setTitle("Aeródromo ou heliponto")
                .setView(edtIcao)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("OK", (dialog, id) -> mostrarAerodromo(edtIcao.getText().toString().trim().toUpperCase()))
                .show();
    }

    private void mostrarAerodromo(String icao) {
        CaixaDeTextoAerodromoHeliponto caixa = new CaixaDeTextoAerodromoHeliponto(this);
        caixa.setMensagem(icao);
        caixa.setTextoBotaoNegativo("Fechar");
        caixa.setTextoBotaoNeutro("METAR");
        caixa.setTextoBotaoPositivo("Cartas");
        caixa.setTextoBotao1("Plano de voo");
        caixa.setBold(true);
        caixa.setCancelable(true);
        // The callbacks follow the order in which the button texts are set. Fechar does nothing.
        // METAR fetches the report and shows it, or a failure line with the code. Cartas downloads
        // this aerodrome's procedure charts. Plano de voo appends the code.
        caixa.mostrar(v -> {
        }, v -> new ObterDadosMetar(icao).executar(metar ->
                mostrarMensagem(metar != null ? metar : "Não foi possível obter o METAR de " + icao + ".")
        ), v -> new BaixarCartasProcedimentos(icao, this), v -> adicionarAoPlanoDeVoo(icao));
    }

    private void adicionarAoPlanoDeVoo(String icao) {
        // A leg needs two codes, so the first code adds no altitude. Adding SBPG and then SBCT
        // gives two codes and one altitude, "0".
        if (!planoDeVoo.isEmpty()) {
            listAltitudePernasPlanoDeVoo.add("0");
        }
        planoDeVoo.add(icao);
    }

    /** The plan's legs; their altitudes are edited in place. */
    private void mostrarPlanoDeVoo() {
        // The adapter gets fresh parallel lists; index i in each of them describes leg i+1.
        customAdapterPernas adapter = new customAdapterPernas(new ArrayList<String>(), this);
        // Codes A, B, C give two legs: Perna 1 from A to B and Perna 2 from B to C. A plan with
        // zero or one code shows an empty list.
        for (int i = 0; i + 1 < planoDeVoo.size(); i++) {
            adapter.list.add("Perna " + (i + 1));
            adapter.listNomeTemdado.add(planoDeVoo.get(i));
            adapter.listNomesPernasPlanoDeVoo.add(planoDeVoo.get(i + 1));
            // Heading, distance, time, ETO and fuel start empty, so that every list holds one
            // entry per leg.
            for (ArrayList<String> vazia : Arrays.asList(adapter.listRumoPernasPlanoDeVoo, adapter.listDistanciaPernasPlanoDeVoo,
                    adapter.listTempoPernasPlanoDeVoo, adapter.listETOPernasPlanoDeVoo, adapter.listCombustivelPernasPlanoDeVoo)) {
                vazia.add("");
            }
            // The stored altitude is copied by index. This relies on the altitude list holding at
            // least planoDeVoo.size() - 1 entries, which adicionarAoPlanoDeVoo maintains.
            adapter.listAltitudePernasPlanoDeVoo.add(listAltitudePernasPlanoDeVoo.get(i));
        }
        ListView pernas = new ListView(this);
        pernas.setAdapter(adapter);
        new AlertDialog.Builder(this)
                .setTitle("Plano de voo")
                .setView(pernas)
                .setPositiveButton("Fechar", null)
                .show();
    }

    /** The aerodromes whose procedure charts are installed, with the updates and the full download. */
    private void mostrarCartasDeProcedimentos() {
        // Two install folders are read: "cartas" for single-aerodrome downloads and
        // "Cartas_Procedimentos" for the full set. Each list is sorted on its own, and the joined
        // list is not sorted again, so it can repeat a code found in both.
        ArrayList<String> cartas = aerodromos("cartas");
        ArrayList<String> cartasProcedimentos = aerodromos("Cartas_Procedimentos");
        ArrayList<String> todas = new ArrayList<>(cartas);
        todas.addAll(cartasProcedimentos);
        // Atualizar gets only the "cartas" aerodromes, and Atualizar todas gets only the
        // Cartas_Procedimentos ones; the two full-set actions also receive this dialog, cast from
        // the clicked interface.
        new AlertDialog.Builder(this)
                .setTitle("Cartas de procedimentos")
                .setItems(todas.toArray(new String[0]), null)
                .setPositiveButton("Atualizar", (dialog, id) -> new AtualizarCartasProcedimentos(cartas, this))
                .setNegativeButton("Baixar todas", (dialog, id) -> new BaixarTodasCartasProcedimentos(this, (AlertDialog) dialog))
                .setNeutralButton("Atualizar todas", (dialog, id) ->
                        new AtualizarTodasCartasProcedimentos(this, (AlertDialog) dialog, cartasProcedimentos))
                .show();
    }

    /** The aerodrome folders under files/pasta, by name. */
    private ArrayList<String> aerodromos(String pasta) {
        // The filter keeps subfolders only, so zips or files at that level are not listed. list()
        // returns null when the folder is absent, and that becomes an empty list.
        String[] nomes = new File(getFilesDir(), pasta).list((dir, nome) -> new File(dir, nome).isDirectory());
        ArrayList<String> aerodromos = new ArrayList<>(Arrays.asList(nomes == null ? new String[0] : nomes));
        // A null comparator sorts by the strings' natural, alphabetical order.
        aerodromos.sort(null);
        return aerodromos;
    }

    /** Shows the procedure chart PDFs now installed, aerodrome by aerodrome. */
    public void mostrarCartasInstaladas() {
        StringBuilder cartas = new StringBuilder("Cartas instaladas:");
        // Reads the same two folders as the chart list, "cartas" first. For example, SBPG holding
        // IAC_RWY08.pdf and ADC.pdf gives the line "SBPG: ADC.pdf, IAC_RWY08.pdf" after sorting.
        for (String pasta : new String[]{"cartas", "Cartas_Procedimentos"}) {
            for (String aerodromo : aerodromos(pasta)) {
                String[] pdfs = new File(getFilesDir(), pasta + "/" + aerodromo).list((dir, nome) -> nome.endsWith(".pdf"));
                Arrays.sort(pdfs);
                cartas.append("\n").append(aerodromo).append(": ").append(String.join(", ", pdfs));
            }
        }
        mostrarMensagem(cartas.toString());
    }

    private void mostrarMensagem(String mensagem) {
        CaixaDeTexto caixa = new CaixaDeTexto(this);
        caixa.setMensagem(mensagem);
        caixa.setTextoBotaoPositivo("OK");
        caixa.setBold(false);
        caixa.setCancelable(true);
        caixa.mostrar(null, null, v -> {
        });
    }

    /**
     * Chart chosen by the downloads: 3 (also when none was chosen yet) WAC with REA and REH over
     * it, 0 ENRC low, 1 ENRC high; any other value has no tile provider.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Read each time the map becomes ready, so a chart chosen by a download takes effect when
        // the map screen is created again; 3 is used when the key was never written.
        SharedPreferences pref = getSharedPreferences("label", MODE_PRIVATE);
        switch (pref.getInt("cartaSelecionada", 3)) {
            case 3:
                adicionarCamada(googleMap, new MyOfflineTileProvider(this));
                adicionarCamada(googleMap, new TileREAs(this));
                adicionarCamada(googleMap, new TileREH(this));
                break;
            case 0:
                adicionarCamada(googleMap, new TileENRCLOW(this));
                break;
            case 1:
                adicionarCamada(googleMap, new TileENRCHIGH(this));
                break;
        }
    }

    private void adicionarCamada(GoogleMap googleMap, TileProvider tileProvider) {
        // Each call adds a new overlay to the map; nothing here removes earlier layers.
        googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }
}
