package pelvirix.com.wacbras;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;

/**
 * Main screen: the map with the offline chart layer that the last download chose.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static ArrayList<String> listAltitudePernasPlanoDeVoo = new ArrayList<String>();

    /** Options menu entries; the first ones open the chart download screens below, in order. */
    private static final String[] MENU = {"Baixar WAC, REA e REH", "Baixar ARC", "Baixar ENRC", "Baixar REA", "Baixar GPWS"};
    private static final Class<?>[] TELAS_DE_DOWNLOAD = {Baixar.class, BaixarARC.class, BaixarENRC.class, BaixarREA.class, BaixarGPWS.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++) {
            menu.add(Menu.NONE, i, i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id < TELAS_DE_DOWNLOAD.length) {
            startActivity(new Intent(this, TELAS_DE_DOWNLOAD[id]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chart chosen by the downloads: 3 (also when none was chosen yet) WAC with REA and REH over
     * it, 0 ENRC low, 1 ENRC high; any other value has no tile provider.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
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
        googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }
}
