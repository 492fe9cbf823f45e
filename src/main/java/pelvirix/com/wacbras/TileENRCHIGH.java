/*
 * Serves offline map tiles to a Google Maps tile overlay from PNG files kept under the app's
 * internal files directory in an ENRCHIGH/zoom/x/y.png tree. getTile hands each request to
 * readTileImage and turns the result into a Tile, NO_TILE or null. Below zoom 10 the stored file
 * for that exact tile is returned byte for byte. From zoom 10 up, the covering zoom 9 file is
 * decoded, the part under the requested tile is cropped out and that part is re-encoded as PNG.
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

public class TileENRCHIGH extends View implements TileProvider{
    private static final String FILE_FORMAT = "%d.png";
    private static final String DIR_FORMAT = "/Android/data/com.example.wacbras/ENRCHIGH/%d/%d/";

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Reported as the size of every Tile returned, whether it was read from disk or cropped.
     */
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    /**
     * Every file path here is built from its getFilesDir, so it must be set before the map asks
     * for tiles.
     */
    Context context;

    public TileENRCHIGH(Context context){
        super(context);
        this.context = context;
    }

    /**
     * A missing, undecodable or too-deep tile comes back as an IOException and becomes NO_TILE. An
     * OutOfMemoryError comes back as a null array and becomes a null Tile.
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

    private byte[] readTileImage(int x, int y, int zoom)throws IOException {
        FileInputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            // Zoom levels from 10 up are cut out of the stored zoom 9 tile
            if(zoom >= 10) {
                // Example: zoom 10 and x 1025 give zoomDif 1 and divisor 2, so the parent zoom 9
                // column is 512.
                int zoomDif = zoom - 9;
                int yZoom = y / ((int) Math.pow(2, zoomDif));
                int xZoom = x / ((int) Math.pow(2, zoomDif));

                // The remainder says which piece of the parent this tile is: x 1025 % 2 = 1 is the
                // right half.
                int xZoomRest = x % ((int) Math.pow(2, zoomDif));
                int yZoomRest = y % ((int) Math.pow(2, zoomDif));
                //Criar filepath
                String path = context.getFilesDir() + "/ENRCHIGH/" + String.valueOf(zoom - zoomDif) + "/" +
                        String.valueOf(xZoom) + "/" + String.valueOf(yZoom) + ".png";
                //Carregar imagem
                Bitmap bm = BitmapFactory.decodeFile(path);
                // No stored tile to crop: getTile turns this into NO_TILE.
                if (bm == null) throw new IOException(path);
                int height = bm.getHeight();
                int width = bm.getWidth();
                //startX, startY
                int stx = (width / (int) Math.pow(2, zoomDif)) * xZoomRest;
                int sty = (height / (int) Math.pow(2, zoomDif)) * yZoomRest;
                int w = width / (int) Math.pow(2, zoomDif);
                int h = height / (int) Math.pow(2, zoomDif);
                // From zoom 18 the stored tile has less than a pixel for this one: no tile.
                if (w == 0 || h == 0) throw new IOException("Zoom " + zoom + " beyond the stored pixels");
                Bitmap newBitmap = Bitmap.createBitmap(bm, stx, sty, w, h);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Tile takes encoded image bytes rather than a Bitmap, so the crop is compressed
                // back to PNG.
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                int done = 0;
                buffer = new ByteArrayOutputStream();
                // Copies the PNG bytes in BUFFER_SIZE chunks until done reaches the array length.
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
            // A missing file throws FileNotFoundException, which is an IOException and so becomes
            // NO_TILE in getTile.
            if(zoom < 10) {
                File file = new File(getTileFilename(x, y, zoom));
                in = new FileInputStream(file);
                byte[] temp = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(temp, 0, BUFFER_SIZE)) != -1) {
                    buffer.write(temp, 0, read);
                }

                buffer.flush();
            }
            return buffer.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (buffer != null) try { buffer.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Example: zoom 5, x 12 and y 7 give the files dir followed by /ENRCHIGH/5/12/7.png.
     */
    private String getTileFilename(int x, int y, int zoom)    {
        return offlineFolder(zoom, x) + String.format(FILE_FORMAT, y);
    }

    private String offlineFolder(int zoom, int x){
        return String.format(context.getFilesDir() + "/ENRCHIGH/%d/%d/", zoom, x);
    }
}
