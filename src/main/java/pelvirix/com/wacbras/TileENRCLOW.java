/*
 * Supplies map overlay tiles from PNG files in an ENRCLOW/zoom/x/y.png tree inside the app's
 * internal files directory. getTile asks readTileImage for the bytes and maps its outcome to a
 * Tile, NO_TILE or null. Tiles below zoom 10 are read straight from their own file. Deeper tiles
 * are cut from the zoom 9 file that covers them and re-encoded as PNG. The Context is the only
 * state and is used only to find the files directory.
 */
package pelvirix.com.wacbras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TileENRCLOW extends View implements TileProvider{
    private static final String FILE_FORMAT = "%d.png";
    private static final String DIR_FORMAT = "/Android/data/com.example.wacbras/ENRCLOW/%d/%d/";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    /**
     * getFilesDir on this context roots every tile path, so it must be non-null before any tile is
     * requested.
     */
    Context context;

    public TileENRCLOW(Context context){
        super(context);
        this.context = context;
    }

    /**
     * IOException, from a missing file, an unreadable image or a crop under one pixel, becomes
     * NO_TILE. A null array from an OutOfMemoryError becomes a null Tile.
     */
    @Override
    public Tile getTile(int x, int y, int zoom){

        byte[] image = null;

        try{

            image = readTileImage(x, y, zoom);

        }catch(IOException e){
            return NO_TILE;
        }

        if(image == null){

            return null;

        }else{

            return new Tile(TILE_WIDTH, TILE_HEIGHT, image);

        }

    }

    /**
     * Returns the PNG bytes for the tile. It throws IOException when no stored tile can serve the
     * request, and returns null when memory runs out.
     */
    private byte[] readTileImage(int x, int y, int zoom)throws IOException {
        FileInputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            // Zoom levels from 10 up are cut out of the stored zoom 9 tile
            if(zoom >= 10) {
                // Example: zoom 12 gives zoomDif 3 and divisor 8, so y 2051 maps to parent row
                // 256.
                int zoomDif = zoom - 9;
                int yZoom = y / ((int) Math.pow(2, zoomDif));
                int xZoom = x / ((int) Math.pow(2, zoomDif));

                // Remainders run from 0 to divisor - 1. For y 2051 the row remainder is 3, the
                // fourth of eight strips.
                int xZoomRest = x % ((int) Math.pow(2, zoomDif));
                int yZoomRest = y % ((int) Math.pow(2, zoomDif));
                //Criar filepath
                String path = context.getFilesDir() + "/ENRCLOW/" + String.valueOf(zoom - zoomDif) + "/" +
                        String.valueOf(xZoom) + "/" + String.valueOf(yZoom) + ".png";
                //Carregar imagem
                Bitmap bmAntigo = BitmapFactory.decodeFile(path);
                // No stored tile to crop: getTile turns this into NO_TILE.
                if (bmAntigo == null) throw new IOException(path);
                //criar largura e altura
                int height = bmAntigo.getHeight();
                int width = bmAntigo.getWidth();
                //startX, startY
                int stx = (width / (int) Math.pow(2, zoomDif)) * xZoomRest;
                // For a 256 pixel parent at divisor 8, each strip is 32 pixels high and remainder
                // 3 starts at pixel 96.
                int sty = (height / (int) Math.pow(2, zoomDif)) * yZoomRest;
                //largura e altura para passar por param
                int w = width / (int) Math.pow(2, zoomDif);
                int h = height / (int) Math.pow(2, zoomDif);
                // From zoom 18 the stored tile has less than a pixel for this one: no tile.
                if (w == 0 || h == 0) throw new IOException("Zoom " + zoom + " beyond the stored pixels");
                //Passando como bitmap
                Bitmap newBitmap = Bitmap.createBitmap(bmAntigo, stx, sty, w, h);
                //Passando a bitmap como array de bytes
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Tile needs encoded bytes, so the cropped Bitmap is turned back into PNG data.
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                //Colocando no buffer
                int done = 0;
                buffer = new ByteArrayOutputStream();
                // Each pass copies at most BUFFER_SIZE bytes and advances done, ending once the
                // whole PNG is in the buffer.
                while (done < byteArray.length) {
                    int len = Math.min(BUFFER_SIZE, byteArray.length - done);
                    if (len == -1) {
                        break;
                    }
                    buffer.write(byteArray, done, len);
                    done += len;
                }
                buffer.flush();
            }
            // Lower zooms have their own stored files. A missing one raises FileNotFoundException,
            // which is an IOException and gives NO_TILE.
            if(zoom < 10) {
                File file = new File(getTileFilename(x, y, zoom));
                in = new FileInputStream(file);
                byte[] temp = new byte[BUFFER_SIZE];
                int read;
                // Reads until read returns -1 at end of file, appending only the bytes actually
                // read each time.
                while ((read = in.read(temp, 0, BUFFER_SIZE)) != -1) {
                    buffer.write(temp, 0, read);
                }

                buffer.flush();
            }
            return buffer.toByteArray();
        } catch (OutOfMemoryError e) {
            // Null separates running out of memory from a missing tile, which throws instead.
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (buffer != null) try { buffer.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Example: zoom 3, x 4 and y 2 give the files dir followed by /ENRCLOW/3/4/2.png.
     */
    private String getTileFilename(int x, int y, int zoom)    {
        return offlineFolder(zoom, x) + String.format(FILE_FORMAT, y);
    }

    private String offlineFolder(int zoom, int x){
        return String.format(context.getFilesDir() + "/ENRCLOW/%d/%d/", zoom, x);
    }
}
