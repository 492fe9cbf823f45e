/*
 * Feeds map overlay tiles straight from PNG files under the app's internal files directory, at
 * REH/zoom/x/y.png. At every zoom, getTile has readTileImage return that file's bytes unchanged,
 * with no cropping or fallback to another zoom. A missing file gives NO_TILE, and running out of
 * memory gives null.
 */
package pelvirix.com.wacbras;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TileREH extends View implements TileProvider {
    private static final String FILE_FORMAT = "%d.png";
    private static final String DIR_FORMAT = "/Android/data/com.example.wacbras/REH/%d/%d/";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    /**
     * Supplies getFilesDir for every tile path, so it must be non-null before any tile is
     * requested.
     */
    Context context;

    public TileREH(Context context){
        super(context);
        this.context = context;
    }

    /**
     * IOException, including a missing file, becomes NO_TILE. A null array, which only comes from
     * an OutOfMemoryError, becomes a null Tile.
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
     * Reads the whole file in BUFFER_SIZE pieces until read returns -1, so a file of any size is
     * returned complete.
     */
    private byte[] readTileImage(int x, int y, int zoom)throws IOException {
        FileInputStream in = null;
        ByteArrayOutputStream buffer = null;

        try {
            File file = new File(getTileFilename(x, y, zoom));
            in = new FileInputStream(file);
            buffer = new ByteArrayOutputStream();

            int read;
            byte[] temp = new byte[BUFFER_SIZE];
            while ((read = in.read(temp, 0, BUFFER_SIZE))!= -1) {
                buffer.write(temp, 0, read);
            }

            buffer.flush();
            return buffer.toByteArray();

        } catch (OutOfMemoryError e) {

            e.printStackTrace();
            return null;

        }finally {

            // Close failures are ignored so they cannot replace the returned bytes or the
            // exception already thrown.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (buffer != null) try { buffer.close(); } catch (Exception ignored) {}

        }

    }

    /**
     * Example: zoom 8, x 200 and y 90 give the files dir followed by /REH/8/200/90.png.
     */
    private String getTileFilename(int x, int y, int zoom)    {
        return offlineFolder(zoom, x) + String.format(FILE_FORMAT, y);
    }

    private String offlineFolder(int zoom, int x){
        return String.format(context.getFilesDir() + "/REH/%d/%d/", zoom, x);
    }
}
