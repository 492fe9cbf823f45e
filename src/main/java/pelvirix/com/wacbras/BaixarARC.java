/*
 * Downloads and installs the ARC package. It fetches the current version number from a web API,
 * checks free internal storage, downloads ARC.zip into the app's files directory and extracts it
 * into an ARC folder, then downloads dados.zip and extracts it into a dados folder. At the end it
 * writes the version into ARC/ARCatual.txt and opens MapsActivity. Control passes as a chain:
 * onCreate runs ObterVersaoARC, whose onPostExecute calls baixar, which alternates background
 * threads for network and disk work with runOnUiThread steps for checks and dialogs. A
 * Handler-driven runnable polls file sizes on disk to fill the progress bar, sharing the static
 * size and the progress field with the download steps.
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Most paths are built from carta: the zip, the extraction folder and the version file. The
 * progress runnable, the phase labels and the download URLs use ARC literally, so they must change
 * together with carta.
 */
public class BaixarARC extends AppCompatActivity {

    ProgressBar progressBarBaixar;
    TextView txtprogressBar, txtbaixar, txtconectar;
    ObterVersaoARC obterVersaoARC;
    String carta = "ARC";
    /**
     * Phase marker rather than a live percentage. It is 0 while ARC.zip downloads and is set to 50
     * once the zip is complete. The runnable adds the polled share of the current phase on top of
     * it, and onBackPressed compares it with 100.
     */
    double progress = 0;
    /**
     * Length of the finished ARC.zip and the denominator of the extraction phase. It is set on the
     * main thread in the same step that sets progress to 50, so the runnable never sees the new
     * phase paired with the old value.
     */
    long tamanhoArquivoBaixado = 0;
    /**
     * Content length in bytes reported by the server, or -1 when the server sends none. It is
     * written by the space-check thread and again by every DownloadFiles call, so after the dados
     * download it holds the length of dados.zip. Being static, it is shared by all instances of
     * this screen.
     */
    static long size;
    /**
     * Replaced by the number the version API returns before baixar runs; the final step serializes
     * it into ARCatual.txt.
     */
    int versaoCarta = 3;

    /**
     * Volatile because stop() runs on the ARC unzip thread while the runnable reads the flag on
     * the main thread.
     */
    private volatile boolean started = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it posts to the main Looper and the runnable may touch views.
     */
    private Handler handler = new Handler();
    // Atualiza o progresso: até 50% no download, de 50% a 100% na extração
    private Runnable runnable = new Runnable() {
        public void run() {
            // A tick that was already queued when stop() cleared the flag does nothing and does
            // not re-post.
            if (started) {
                // Each run re-posts itself with a 1 ms delay, so the display polls the disk
                // continuously until stop() clears started and removes the pending callback. It
                // posts without start(), so a stop() from the unzip thread during this tick holds.
                handler.postDelayed(this, 1);
                int i = 0;
                float p = 0;


                // Download phase, where share = bytes of ARC.zip on disk * 50 / size. For example,
                // 4,000,000 of 10,000,000 bytes gives p = 20, and with progress 0 the bar shows
                // 20%.
                if (progress < 50) {
                    txtbaixar.setText("Baixando ARC");
                    File file = new File( getFilesDir()+ "/" + carta + ".zip");
                    if (file.exists()) {
                        long fileSize = file.length();
                        p = (float) ((fileSize * 50.0) / BaixarARC.size);
                    }
                    i = (int) p + (int) progress;
                }

                // Extraction phase, where share = bytes now in the ARC folder * 50 / length of the
                // zip. With a 10,000,000-byte zip and 5,000,000 bytes extracted, p = 25, and with
                // progress 50 the bar shows 75%. Uncompressed entries can total more than the zip,
                // so p can pass 50.
                if (progress >= 50) {
                    txtbaixar.setText("Instalando ARC");
                    // This is the same folder as getFilesDir()/carta while carta is ARC;
                    // folderSize walks it on every tick.
                    File file2 = new File( getFilesDir()+ "/ARC");
                    if (file2.exists()) {
                        long fileSize = folderSize(new File( getFilesDir()+ "/ARC"));
                        p = 50.0F * ((float) fileSize / tamanhoArquivoBaixado);
                    }
                    i = (int) p + (int) progress;
                }

                // Caps the sum at 100 when the extraction share runs past 50.
                if (i >= 100) {
                    i = 100;
                }

                txtprogressBar.setText(String.valueOf(i) + "%");
                progressBarBaixar.setProgress(i);

            }
        }
    };

    /**
     * Runs a GET for the version on a background thread and hands onPostExecute the body, or null
     * on any failure. The instance built in onCreate overrides onPostExecute with the real
     * handling.
     */
    public class ObterVersaoARC extends AsyncTask<Void, Void, String> {

        /**
         * Cancels with interruption only while the task is running; a task that is pending or
         * finished is left as it is.
         */
        public void cancelTask() {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Skips the request when the task was cancelled before this point.
            if (isCancelled()) {
                return null;
            }
            try {
                // URL da API que retorna a versão atual da carta
                String apiUrl = "https://cartas.example/wp-json/api/YOUR_API_KEY/versao-arc";

                // Criar conexão HTTP
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                // Ler resposta da API
                int responseCode = conn.getResponseCode();
                // Only a 200 reply is read; any other status falls through to the final return
                // null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are appended without separators, so a multi-line body arrives as one
                    // joined string.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    return response.toString();
                }

            } catch (Exception e) {
                // Erro na requisição ou leitura da resposta
            }

            // Reached for non-200 replies and for any exception, such as no network. A null result
            // selects the error dialog in onCreate's override.
            return null;
        }

        /**
         * The base version adds nothing; the anonymous subclass in onCreate supplies the
         * behaviour.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baixar_arc);

        // The views are looked up once here, and the runnable and dialogs use these references for
        // the rest of the screen's life.
        progressBarBaixar = findViewById(R.id.progressBarBaixar);
        txtprogressBar = findViewById(R.id.txtPorcentagem);
        txtbaixar = findViewById(R.id.textView5);
        txtconectar = findViewById(R.id.conecte);

        // Keeps the display on while this screen is visible, for the whole download and extraction
        // chain.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An anonymous subclass, so that onPostExecute runs on the main thread with access to this
        // activity's fields, files directory and dialogs.
        obterVersaoARC = new ObterVersaoARC() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    // O resultado é a versão atual da carta
                    versaoCarta = Integer.parseInt(result);
                    File file2 = new File( getFilesDir()+"/ARC");
                    // An existing ARC folder is removed first, so extraction starts from empty and
                    // the folder-size progress starts at zero. baixar runs only when the whole
                    // tree was deleted.
                    if (file2.exists()) {
                        boolean deleteFiles = deleteDir(new File( getFilesDir()+"/ARC"));

                        if (deleteFiles){
                            baixar();
                        }
                    } else {
                        baixar();
                    }
                }
                // Null covers every fetch failure: no network, a non-200 status, or an exception
                // while reading.
                if (result == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarARC.this);
                    builder.setMessage("Não foi possível baixar as cartas, verifique sua conexão com a internet.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // OK leaves for MapsActivity and closes this screen; nothing
                                    // has been downloaded yet on this path.
                                    Intent intent = new Intent(BaixarARC.this, MapsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                    // show() comes before getButton and findViewById because AlertDialog builds
                    // its views only when shown.
                    final AlertDialog alert = builder.create();
                    alert.show();

                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);

                    Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    layoutParams.weight = 10;
                    positiveButton.setLayoutParams(layoutParams);
                    negativeButton.setLayoutParams(layoutParams);
                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                    positiveButton.setBackgroundColor(Color.parseColor("#00353839"));
                    negativeButton.setBackgroundColor(Color.parseColor("#00353839"));

                    TextView mensagAlert = alert.findViewById(android.R.id.message);
                    mensagAlert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    mensagAlert.setTextColor(Color.parseColor("#ffffff"));
                    mensagAlert.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));


                }
            }
        };
        // Starts the chain, and everything else in this screen follows from its onPostExecute.
        obterVersaoARC.execute();
    }

    /**
     * Extracts _zipFile into _targetLocation and returns true only if every entry was written. Any
     * IOException, including a rejected entry or a folder that cannot be made, returns false and
     * leaves the files already written in place. Each entry is copied through an 8 KB buffer.
     */
    public Boolean unzip(String _zipFile, String _targetLocation) {
        int BUFFER_SIZE = 8192;
        ZipInputStream zin = null;
        try {
            // A missing or unreadable zip returns false before anything is created.
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile)));
        } catch (IOException ioException) {
            return false;
        }
        try {
            ZipEntry ze = null;
            int count;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((ze = zin.getNextEntry()) != null) {
                String s = ze.getName();
                // Remove a primeira pasta do caminho da entrada
                String zipDir = s.substring(s.indexOf("/") + 1);
                // For example, ARC/maps/a.bin becomes maps/a.bin. A name with no slash has indexOf
                // -1, so substring(0) keeps it whole.
                File f = new File(_targetLocation, zipDir);
                String targetPath = new File(_targetLocation).getCanonicalPath();
                String entryPath = f.getCanonicalPath();
                // Rejects any entry whose canonical path leaves the target folder; for example,
                // ARC/../../x resolves above it. The folder itself is allowed, and a top-level
                // entry such as ARC/ reduces to exactly that.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
                    throw new IOException("Invalid entry: " + s);
                // Directory entries create themselves and file entries create their parent, so
                // archives without explicit directory entries still extract. If mkdirs fails on a
                // missing folder, the call returns false.
                File dir = ze.isDirectory() ? f : f.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(f);
                try {
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one file.
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    // Closed in finally, so a failed write does not leave the output handle open
                    // before the outer catch returns false.
                    fout.close();
                }
            }
        } catch (IOException ioException) {
            return false;
        } finally {
            // Closing the zip stream also closes the file underneath. Close errors are ignored
            // because the result is already decided.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete fails on a
     * non-empty directory. It stops at the first child that cannot be removed and returns false,
     * leaving the rest. It also returns false when dir does not exist.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    public void onBackPressed() {
        // This class sets progress only to 0 or 50, so with this class alone Back goes to the
        // confirmation dialog.
        if (progress < 100) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Deseja sair e cancelar o download ?")
                    .setCancelable(false)
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        // Não leaves the download and extraction running; the dialog just closes.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sim removes the partial zip, then removes the ARC folder unless
                            // ARC/ARC.txt exists. finish() is called only after that cleanup
                            // succeeds; if ARC.txt is present, nothing finishes. Finishing makes
                            // isFinishing() true, which ends the copy loop in DownloadFiles and
                            // makes the queued main-thread checks in baixar return early.
                            File zipFile = new File( getFilesDir()+"/"+ carta+".zip");
                            if (zipFile.exists()) {
                                zipFile.delete();
                            }

                            File ucFile = new File( getFilesDir()+"/"+ carta+"/"+ carta+".txt");
                            if (!ucFile.exists()) {
                                File dirFile = new File( getFilesDir()+"/"+ carta);
                                if (dirFile.exists()) {
                                    boolean deleteFiles = deleteDir(new File( getFilesDir()+"/"+ carta));

                                    if (deleteFiles){
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            }
                        }
                    });


            AlertDialog alert = builder.create();
            alert.show();

            alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);

            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Both buttons receive the same LayoutParams object, so they carry the same weight.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            layoutParams.weight = 100;
            positiveButton.setLayoutParams(layoutParams);
            negativeButton.setLayoutParams(layoutParams);
            positiveButton.setTextColor(Color.parseColor("#00919E"));
            negativeButton.setTextColor(Color.parseColor("#00919E"));

            TextView mensagAlert = alert.findViewById(android.R.id.message);
            mensagAlert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mensagAlert.setTextColor(Color.parseColor("#ffffff"));
            mensagAlert.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        }else {
            // From 100 on, the normal Back behaviour applies.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending progress tick so it stops reading files and updating this screen's
        // views once the screen is destroyed.
        stop();
        super.onDestroy();
    }

    /**
     * Sums the lengths of all files below directory, recursing into subfolders; folder entries
     * themselves add nothing. The runnable calls it on every tick during extraction, so its cost
     * grows with the number of extracted files.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Called from the ARC unzip thread as well as from onDestroy. Handler.removeCallbacks may be
     * called from any thread and drops every queued instance of the runnable.
     */
    public void stop (){
        started = false;
        handler.removeCallbacks(runnable);
    }
    /**
     * The first tick runs about 1 ms later on the main thread. Calling start twice before stop
     * would queue two self-reposting chains.
     */
    public void start (){
        started = true;
        handler.postDelayed(runnable,1);
    }

    /**
     * Saves fileURL to the file path given in directory, not to a folder, and overwrites any file
     * there. The length comes from one connection and the data from a second request. The length
     * is stored in the static size for the progress bar and for the completeness check. Errors
     * while opening or reading propagate to the caller, and try-with-resources closes both streams
     * either way.
     */
    public void DownloadFiles(String fileURL, String directory) throws IOException {

        URL url = new URL(fileURL);
        // This is -1 when the server sends no Content-Length.
        size = url.openConnection().getContentLengthLong();

        try (InputStream in = url.openStream();
             FileOutputStream outStream = new FileOutputStream(new File(directory))) {
            DataInputStream inStream = new DataInputStream(in);
            int length;
            byte[] buffer = new byte[1024];

            // Copies until read returns 0 or -1, at most 1024 bytes per pass, or until the screen is
            // finishing (Back, "Sim").
            while (!isFinishing() && (length = inStream.read(buffer)) > 0) {
                // Only the bytes actually read are written, so the last short chunk does not add
                // stale buffer data.
                outStream.write(buffer, 0, length);
            }
        }

    }

    /**
     * Gate between baixar's two passes. While it is false, baixar runs the space check, which sets
     * it to true and calls baixar again to start the download.
     */
    boolean liberaDownload = false;
    /**
     * The required space as text, built on the space-check thread and read on the main thread for
     * the dialog.
     */
    String strTamanhoArquivo = "0";
    /**
     * Free bytes on the data partition, written by the space-check thread and compared on the main
     * thread.
     */
    long memoriaInternaDisponivel = 0;

    /**
     * Runs twice. The first pass starts a thread that reads the zip size and free space and, if
     * there is enough room, calls baixar again on the main thread. The second pass starts the
     * progress display and the download thread, which then chains the ARC download, ARC
     * extraction, dados download, dados extraction and the version file, each hopping between
     * background threads and the main thread.
     */
    public void baixar(){
        // Cancelled with Back while the version or the space was being checked.
        if (isFinishing()) return;

        // A zip left from an earlier attempt is removed on both passes, so the length checks
        // measure only this download.
        File zipFile = new File( getFilesDir()+"/"+ carta+".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }

        if (!liberaDownload) {
            Thread threadTamanhoArquivo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        URL url = new URL("https://cartas.example/wp-content/uploads/2023/07/ARC.zip");
                        // Only the header length is needed here; it is -1 when the server sends
                        // none.
                        size = url.openConnection().getContentLengthLong();

                        File path = Environment.getDataDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        // Free space = available blocks * block size; for example, 1,000,000
                        // blocks of 4096 bytes is 4,096,000,000 bytes.
                        memoriaInternaDisponivel = availableBlocks * blockSize;

                        // Espaço necessário: o dobro do tamanho do arquivo (zip + extração)
                        float tamanhoArquivo = (float) (((size/1024)/1024)*2.00);

                        // Integer division truncates before doubling. A 52,428,800-byte zip gives
                        // 50 * 2.00 = 100.0, shown as 100.00 MB. Locale.US forces a dot as the
                        // decimal separator.
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " MB";

                        // From 1000 MB the figure switches to GB; for example, 1200 MB becomes
                        // 1200 / 1024, shown as 1.17 GB.
                        if (tamanhoArquivo >= 1000) {
                            tamanhoArquivo = (float) (tamanhoArquivo / 1024);
                            strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " GB";
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Compares in bytes, not the rounded text. A 100,000,000-byte zip
                                // needs more than 200,000,000 free bytes, and exactly equal counts
                                // as too little.
                                if (size*2 >= memoriaInternaDisponivel){
                                    liberaDownload = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarARC.this);
                                    builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\n" +
                                                    "É necessário ter no minimo "+strTamanhoArquivo+" disponíveis na memória interna do seu dispositivo para poder baixar a carta.")

                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Ok only closes the screen; no download has started
                                                    // on this path.
                                                    finish();
                                                }
                                            });

                                    final AlertDialog alert = builder.create();
                                    alert.show();

                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);

                                    Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    positiveButton.setLayoutParams(layoutParams);
                                    negativeButton.setLayoutParams(layoutParams);
                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                                    positiveButton.setBackgroundColor(Color.parseColor("#00353839"));
                                    negativeButton.setBackgroundColor(Color.parseColor("#00353839"));

                                    TextView mensagAlert = alert.findViewById(android.R.id.message);
                                    mensagAlert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    mensagAlert.setTextColor(Color.parseColor("#ffffff"));
                                    mensagAlert.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                                }

                                if (size*2 < memoriaInternaDisponivel) {
                                    // With liberaDownload now true, the second call skips the
                                    // space check and goes straight to the download branch.
                                    liberaDownload = true;
                                    baixar();
                                }

                            }});

                    }  catch (IOException e) {
                        // An IOException here, such as no connection, is rethrown unchecked on
                        // this background thread.
                        throw new RuntimeException(e);
                    }
                }
            });

            threadTamanhoArquivo.start();
        }

        if (liberaDownload) {
            // Polling starts before the download thread, so the bar follows ARC.zip as it grows
            // from zero.
            start();
            Thread threadBaixar = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Download files
                        DownloadFiles("https://cartas.example/wp-content/uploads/2023/07/ARC.zip", getFilesDir()+"/"+ carta+".zip");
                    } catch (IOException e) {
                        // A dropped connection leaves no complete zip, so the check below shows
                        // the failure dialog.
                        new File( getFilesDir()+"/"+ carta+".zip").delete();
                    }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If Back and then Sim finished the screen, the chain stops here
                                // instead of extracting.
                                if (isFinishing()) return;

                                File zipFile = new File( getFilesDir()+"/"+ carta+".zip");
                                // The download counts as complete only when the file is at least
                                // the reported length. A copy stopped early, or a zip deleted
                                // after an error, fails this test and shows the connection dialog.
                                // If size is -1, any existing file passes.
                                if (zipFile.exists() && zipFile.length() >= size) {

                                    // Switches the runnable to the extraction phase.
                                    progress = 50;

                                    // Read after the download thread finished writing, so this is
                                    // the full zip length.
                                    tamanhoArquivoBaixado = zipFile.length();

                                    Thread threadDescompactar = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Extraction runs off the main thread while the
                                            // runnable measures the ARC folder.
                                            if (unzip(getFilesDir()+"/"+ carta+".zip", getFilesDir()+"/"+ carta )) {

                                                // Freezes the bar at its last value; it is not
                                                // restarted for the dados stage.
                                                stop();

                                                File zipFile2 = new File( getFilesDir()+"/"+ carta+".zip");
                                                // The zip is removed once extracted, so only the ARC
                                                // folder remains.
                                                zipFile2.delete();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // dados.zip is fetched only after ARC is installed.
                                                        // This DownloadFiles call overwrites size with the
                                                        // length of dados.zip.
                                                        Thread threadBaixarDados = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    DownloadFiles("https://cartas.example/wp-content/uploads/dados.zip", getFilesDir()+"/dados.zip");
                                                                } catch (IOException e) {
                                                                    // No dados.zip then: the check below shows the failure dialog.
                                                                    new File( getFilesDir()+"/dados.zip").delete();
                                                                }

                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // If Back finished the screen during the dados
                                                                            // download, the chain ends here before extraction.
                                                                            if (isFinishing()) return;
                                                                            Thread threadDescompactarDados = new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    File dadosZip = new File( getFilesDir()+"/dados.zip");
                                                                                    // A missing dados.zip shows the connection error, a
                                                                                    // failed dados extraction the install error.
                                                                                    if (dadosZip.exists()) {
                                                                                        // dados is extracted into its own dados folder, not
                                                                                        // into ARC.
                                                                                        if(unzip(getFilesDir()+"/dados.zip", getFilesDir()+"/dados" )){

                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {

                                                                                                    try {

                                                                                                        File dadosZip = new File( getFilesDir()+"/dados.zip");
                                                                                                        if (dadosZip.exists()) {
                                                                                                            // The zip is no longer needed after a successful
                                                                                                            // extraction.
                                                                                                            dadosZip.delete();
                                                                                                        }

                                                                                                        List<String> versao = new ArrayList<>();
                                                                                                        // The version is stored as a serialized one-element
                                                                                                        // List<String>, such as ["4"], so readers must use
                                                                                                        // ObjectInputStream and cast the result back to a
                                                                                                        // list.
                                                                                                        versao.add(String.valueOf(versaoCarta));

                                                                                                        FileOutputStream fileOutputStream = new FileOutputStream(new File(  getFilesDir()+"/"+ carta , carta + "atual.txt"));

                                                                                                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

                                                                                                        objectOutputStream.writeObject(versao);
                                                                                                        objectOutputStream.close();

                                                                                                        SharedPreferences cartaEscolhida = getSharedPreferences("label", MODE_PRIVATE);
                                                                                                        // commit() writes synchronously, so the value is on
                                                                                                        // disk before MapsActivity is started.
                                                                                                        cartaEscolhida.edit().putInt("cartaSelecionada", 2).commit(); //Guarda qual carta foi escolhida
                                                                                                        Intent intent = new Intent(BaixarARC.this, MapsActivity.class);
                                                                                                        startActivity(intent);
                                                                                                        finish();

                                                                                                    } catch (IOException e) {
                                                                                                        // No version file (its folder is not in the archive, or no space): not installed.
                                                                                                        CaixaDeTexto.avisar(BaixarARC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                                                                                    }

                                                                                                }});
                                                                                        } else {
                                                                                            // A dados.zip that failed to extract is removed
                                                                                            // before the install-failure notice is shown.
                                                                                            new File( getFilesDir()+"/dados.zip").delete();
                                                                                            CaixaDeTexto.avisar(BaixarARC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                                                                        }
                                                                                    }else{
                                                                                        // Dialogs are built on the main thread.
                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(BaixarARC.this);
                                                                                                builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                                                                                        .setCancelable(false)
                                                                                                        .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                                // Sair cleans up as Sim does in onBackPressed.
                                                                                                                // ARC.zip was already deleted after its extraction,
                                                                                                                // so normally only the ARC folder check matters, and
                                                                                                                // the screen stays open if ARC/ARC.txt exists.
                                                                                                                File zipFile = new File( getFilesDir()+"/"+ carta+".zip");
                                                                                                                if (zipFile.exists()) {
                                                                                                                    zipFile.delete();
                                                                                                                }
                                                                                                                File ucFile = new File( getFilesDir()+"/"+ carta+"/"+ carta+".txt");
                                                                                                                if (!ucFile.exists()) {

                                                                                                                    File dirFile = new File( getFilesDir()+"/"+ carta);
                                                                                                                    if (dirFile.exists()) {
                                                                                                                        boolean deleteFiles = deleteDir(new File( getFilesDir()+"/"+ carta));

                                                                                                                        if (deleteFiles){
                                                                                                                            finish();
                                                                                                                        }
                                                                                                                    } else {
                                                                                                                        finish();
                                                                                                                    }

                                                                                                                }

                                                                                                            }
                                                                                                        });

                                                                                                final AlertDialog alert = builder.create();
                                                                                                alert.show();

                                                                                                alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);

                                                                                                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                                                                                Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                                                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                                                                                layoutParams.weight = 100;
                                                                                                positiveButton.setLayoutParams(layoutParams);
                                                                                                negativeButton.setLayoutParams(layoutParams);
                                                                                                positiveButton.setTextColor(Color.parseColor("#00919E"));
                                                                                                negativeButton.setTextColor(Color.parseColor("#00919E"));

                                                                                                TextView mensagAlert = alert.findViewById(android.R.id.message);
                                                                                                mensagAlert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                                                                                mensagAlert.setTextColor(Color.parseColor("#ffffff"));
                                                                                                mensagAlert.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                                                                                            }});
                                                                                    }
                                                                                }});

                                                                            threadDescompactarDados.start();

                                                                        }});
                                                            }
                                                        });
                                                        threadBaixarDados.start();

                                                    }});

                                            } else {
                                                // Failed ARC extraction stops the bar and deletes
                                                // the zip. The partly filled ARC folder stays until
                                                // the next run's onCreate removes it.
                                                stop();
                                                new File( getFilesDir()+"/"+ carta+".zip").delete();
                                                CaixaDeTexto.avisar(BaixarARC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                            }
                                        }});
                                    threadDescompactar.start();

                                }else{
                                    // Reached when ARC.zip is missing or shorter than size, for
                                    // example after a failed download deleted it or a Back cut the
                                    // copy short.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarARC.this);
                                    builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                            .setCancelable(false)
                                            .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The same cleanup as Sim in onBackPressed: finish()
                                                    // follows only a successful removal of the ARC
                                                    // folder, or its absence.
                                                    File zipFile = new File( getFilesDir()+"/"+ carta+".zip");
                                                    if (zipFile.exists()) {
                                                        zipFile.delete();
                                                    }
                                                    File ucFile = new File( getFilesDir()+"/"+ carta+"/"+ carta+".txt");
                                                    if (!ucFile.exists()) {

                                                        File dirFile = new File( getFilesDir()+"/"+ carta);
                                                        if (dirFile.exists()) {
                                                            boolean deleteFiles = deleteDir(new File( getFilesDir()+"/"+ carta));

                                                            if (deleteFiles){
                                                                finish();
                                                            }
                                                        } else {
                                                            finish();
                                                        }

                                                    }

                                                }
                                            });



                                    final AlertDialog alert = builder.create();
                                    alert.show();

                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);

                                    Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    positiveButton.setLayoutParams(layoutParams);
                                    negativeButton.setLayoutParams(layoutParams);
                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));

                                    TextView mensagAlert = alert.findViewById(android.R.id.message);
                                    mensagAlert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    mensagAlert.setTextColor(Color.parseColor("#ffffff"));
                                    mensagAlert.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                                }

                            }});

                }});

            // The download thread runs after this method returns; baixar itself does no network or
            // disk work beyond deleting the old zip.
            threadBaixar.start();
        }


    }
}
