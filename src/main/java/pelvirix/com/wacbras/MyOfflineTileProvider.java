package pelvirix.com.wacbras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves map tiles from files under getFilesDir()/WAC. Zoom 9 and below are read as stored, and
 * higher zooms are cut out of a level-9 tile.
 */
public class MyOfflineTileProvider extends android.view.View implements TileProvider {

    private static final int BUFFER_SIZE = 16384;
    private static final String DIR_FORMAT = "/WAC/%d/%d/"; //Caminho do diretório de mapas baixados
    private static final String FILE_FORMAT = "%d.png"; //Nome dos arquivos dos tiles
    private static final int TILE_HEIGHT = 256;
    private static final int TILE_WIDTH = 256;

    Context context;

    public MyOfflineTileProvider(Context contexto) {
        super(contexto);
        context = contexto;
    }

    /**
     * A null return (out of memory) lets Maps ask for the tile again later. NO_TILE (missing file
     * or read error) marks it as absent.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = null;
        try {
            image = readTileImage(x, y, zoom);
            return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
        } catch (IOException e) {
            return NO_TILE;
        }
    }

    private byte[] readTileImage(int x, int y, int zoom) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = null;
        ByteArrayOutputStream os = null;

        try {
            os = new ByteArrayOutputStream();

            if (zoom >= 10) { //A partir do zoom 10 o tile é recortado de um tile do nível 9

                // Example: zoom 12, x 100 gives escala 3 and divisor 8, so posX 12 and
                // posXRestante 4. zoom - escala is always 9.
                int escala = zoom - 9; //Quantidade de níveis entre o zoom atual e o nível 9
                int posX = x / (int) Math.pow(2, escala); //Exemplo se escala for igual 3 então é 2 elevado a 3 que é 8;
                int posY = y / (int) Math.pow(2, escala); //Exemplo se escala for igual 3 então é 2 elevado a 3 que é 8;
                int posXRestante = x % (int) Math.pow(2, escala); //Resto da divisão de x (tile atual) pela 'escala', traz o número que sobra a cada tile
                int posYRestante = y % (int) Math.pow(2, escala); //Resto da divisão de y (tile atual) pela 'escala', traz o número que sobra a cada tile

                //Selecionar o tile do nível mais baixo que será escalonado para os níveis atuais
                Bitmap source = BitmapFactory.decodeFile(context.getFilesDir() + "/WAC/" + String.valueOf(zoom - escala) + "/" + String.valueOf(posX) + "/" + String.valueOf(posY) + ".png");
                // decodeFile returns null for a missing level-9 tile, which getTile turns into
                // NO_TILE.
                if (source == null) throw new IOException("No level-9 tile to crop");
                int largura = source.getWidth();
                int altura = source.getHeight();
                // Example: a 256-px source at escala 3 gives a 32-px crop, starting at pixel 4 *
                // 32 = 128.
                int larguraRecorte = largura / (int) Math.pow(2, escala);
                int alturaRecorte = altura / (int) Math.pow(2, escala);
                // From zoom 18 the stored tile has less than a pixel for this one: no tile.
                if (larguraRecorte == 0 || alturaRecorte == 0) throw new IOException("Zoom " + zoom + " beyond the stored pixels");

                //Recortar o tile do nível mais baixo. Com base no tamanho do recorte e agora com o resto obtido com base em 'escala'
                Bitmap recorte = Bitmap.createBitmap(source, (posXRestante * larguraRecorte), (posYRestante * alturaRecorte), larguraRecorte, alturaRecorte);

                //Tranforma o bitmap recortado em bytes
                ByteArrayOutputStream streamRecorte = new ByteArrayOutputStream();
                // Recompressed as lossless PNG. The quality value 100 is ignored for PNG.
                recorte.compress(Bitmap.CompressFormat.PNG, 100, streamRecorte);
                byte[] bytesRecorte = streamRecorte.toByteArray();

                //Copia os bytes do recorte em blocos de BUFFER_SIZE
                os = new ByteArrayOutputStream();
                int count;
                for (int tamanho = 0; tamanho < bytesRecorte.length; tamanho += count) {
                    count = Math.min(BUFFER_SIZE, bytesRecorte.length - tamanho);
                    if (count == -1) break;
                    os.write(bytesRecorte, tamanho, count);
                }
                os.flush();
            }

            // A missing file throws FileNotFoundException, which getTile turns into NO_TILE.
            if (zoom < 10) { //Abaixo do zoom 10 o tile é lido diretamente do arquivo
                File tileFile = new File(getTileFilename(x, y, zoom));
                in = new FileInputStream(tileFile);
                while (true) {
                    int count = in.read(buffer, 0, BUFFER_SIZE);
                    if (count == -1) break;
                    os.write(buffer, 0, count);
                }
                os.flush();
            }

            return os.toByteArray();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    //Caminho do tile: /WAC/zoom/x/y.png
    private String getTileFilename(int x, int y, int zoom) {
        // Example: zoom 5, x 3, y 7 gives <filesDir>/WAC/5/3/7.png.
        return offlineFolder(zoom, x) + String.format(FILE_FORMAT, y);
    }

    private String offlineFolder(int zoom, int x) {
        return String.format(context.getFilesDir() + DIR_FORMAT, zoom, x);
    }

}
