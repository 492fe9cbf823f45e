/*
 * Checks the five offline tile providers against PNG tiles written into the app's files folder as
 * folder/zoom/x/y.png. gravarTile paints a 256-pixel tile as a 4x4 grid of 64-pixel cells, each
 * with its own colour from cor, so any crop can be located from the colours at its corners. The
 * tests cover reading stored tiles unchanged, cropping zoom-9 tiles for higher zooms, and NO_TILE
 * when no file applies.
 */
package pelvirix.com.wacbras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 256-pixel tile whose 64-pixel cells each have their own colour. */
    private static int cor(int celulaX, int celulaY) {
        // Cells 0 to 3 give channel values 0, 60, 120 and 180, so no channel overflows. For
        // example, cell (2, 3) gives red 0x78, green 0xB4, blue 0x80 and full alpha: 0xFF78B480.
        return 0xFF000000 | (celulaX * 60 << 16) | (celulaY * 60 << 8) | 0x80;
    }

    private byte[] gravarTile(String pasta, int zoom, int x, int y) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int px = 0; px < 256; px++) {
            for (int py = 0; py < 256; py++) {
                // Integer division maps pixels 0 to 63 to cell 0, and so on up to pixels 192 to
                // 255 in cell 3.
                bitmap.setPixel(px, py, cor(px / 64, py / 64));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File arquivo = new File(context.getFilesDir(), pasta + "/" + zoom + "/" + x + "/" + y + ".png");
        arquivo.getParentFile().mkdirs();
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            saida.write(png.toByteArray());
        }
        // The encoded bytes are returned so the caller can compare them byte for byte with what a
        // provider serves.
        return png.toByteArray();
    }

    @Test
    public void tileGuardadoVoltaByteAByte() throws IOException {
        // Each provider reads only its own folder; at its stored zoom it must return the file's
        // bytes unchanged.
        assertArrayEquals(gravarTile("WAC", 9, 300, 150), new MyOfflineTileProvider(context).getTile(300, 150, 9).data);
        assertArrayEquals(gravarTile("REA", 10, 601, 300), new TileREAs(context).getTile(601, 300, 10).data);
        assertArrayEquals(gravarTile("REH", 12, 2400, 1200), new TileREH(context).getTile(2400, 1200, 12).data);
        assertArrayEquals(gravarTile("ENRCLOW", 9, 300, 150), new TileENRCLOW(context).getTile(300, 150, 9).data);
        assertArrayEquals(gravarTile("ENRCHIGH", 9, 300, 150), new TileENRCHIGH(context).getTile(300, 150, 9).data);
    }

    @Test
    public void zoomAcimaDe9RecortaOTileDoNivel9() throws IOException {
        for (String pasta : new String[]{"WAC", "REA", "ENRCLOW", "ENRCHIGH"}) {
            gravarTile(pasta, 9, 300, 150);
        }
        // zoom 10, x 601, y 300: the top-right quarter, cells (2..3, 0..1)
        assertRecorte(new MyOfflineTileProvider(context).getTile(601, 300, 10), 128, 2, 0);
        assertRecorte(new TileENRCLOW(context).getTile(601, 300, 10), 128, 2, 0);
        assertRecorte(new TileENRCHIGH(context).getTile(601, 300, 10), 128, 2, 0);
        // zoom 11, x 1202, y 603: cell (2, 3) of the stored tile
        assertRecorte(new TileREAs(context).getTile(1202, 603, 11), 64, 2, 3);
        assertRecorte(new MyOfflineTileProvider(context).getTile(1202, 603, 11), 64, 2, 3);
        // from zoom 18 the stored tile has less than a pixel to give
        TileProvider[] recortam = {new MyOfflineTileProvider(context), new TileREAs(context), new TileENRCLOW(context), new TileENRCHIGH(context)};
        for (TileProvider provider : recortam) {
            // At zoom 18 the factor is 2^9 = 512, so x 300 * 512 still maps to tile 300, but each
            // crop would be 256 / 512 = half a pixel.
            assertSame(provider.getClass().getSimpleName(), TileProvider.NO_TILE, provider.getTile(300 * 512, 150 * 512, 18));
        }
    }

    private static void assertRecorte(Tile tile, int lado, int celulaX, int celulaY) {
        Bitmap recorte = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(lado, recorte.getWidth());
        assertEquals(lado, recorte.getHeight());
        assertEquals(cor(celulaX, celulaY), recorte.getPixel(0, 0));
        int ultimo = lado - 1;
        // The last pixel must fall in the cell its offset implies. For side 128 from cell (2, 0),
        // 127 / 64 = 1 gives cell (3, 1); for side 64 it stays in the start cell.
        assertEquals(cor(celulaX + ultimo / 64, celulaY + ultimo / 64), recorte.getPixel(ultimo, ultimo));
    }

    @Test
    public void semArquivoNaoHaTile() throws IOException {
        // Only a REA tile at zoom 9 is stored, so tile (1, 2) at zoom 5 has no file for any
        // provider.
        gravarTile("REA", 9, 300, 150);
        TileProvider[] providers = {new MyOfflineTileProvider(context), new TileREAs(context), new TileREH(context),
                new TileENRCLOW(context), new TileENRCHIGH(context)};
        for (TileProvider provider : providers) {
            assertSame(provider.getClass().getSimpleName(), TileProvider.NO_TILE, provider.getTile(1, 2, 5));
        }
        // REA reads zoom 10 as stored, it does not crop it; REH never crops
        assertSame(TileProvider.NO_TILE, new TileREAs(context).getTile(601, 300, 10));
        assertSame(TileProvider.NO_TILE, new TileREH(context).getTile(601, 300, 10));
        // nor a crop where no zoom-9 tile is stored
        for (TileProvider provider : providers) {
            // At zoom 11, tile (4, 4) divides by 4 to zoom-9 tile (1, 1), which was never written.
            assertSame(provider.getClass().getSimpleName(), TileProvider.NO_TILE, provider.getTile(4, 4, 11));
        }
    }
}
