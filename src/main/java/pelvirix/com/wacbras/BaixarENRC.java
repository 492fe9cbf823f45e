/*
 * Fetches a chart version number from a server, removes any earlier ENRCLOW and ENRCHIGH folders,
 * and checks that free space is at least twice the archive size. It then downloads ENRC.zip and
 * extracts it into the app files folder, downloads dados.zip and extracts it into a dados folder,
 * writes the version file, resets the selected-chart preference and opens MapsActivity. Each stage
 * runs on a worker Thread and hands back to the main thread through runOnUiThread before the next
 * stage starts. A Handler ticker redraws the progress bar from shared fields: progress (the
 * stage), size (the announced length) and started (whether the ticker runs). Back asks for
 * confirmation and removes partial files, and isFinishing() is the signal that every later stage
 * checks before going on.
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
import android.view.Window;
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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The main-thread steps are the version result, the space verdict and the checks after each
 * download, which are all reached through onPostExecute or runOnUiThread; the network, extraction
 * and folder-measuring work happens on plain Threads started from those steps.
 */
public class BaixarENRC extends AppCompatActivity {
    /**
     * Base name shared by the archive path, ENRC.zip in the files folder, and the version file
     * name ENRCatual.txt.
     */
    String carta = "ENRC";
    /**
     * Stage marker read by the ticker and by Back. It is 0 while ENRC.zip downloads and is set to
     * 50 on the main thread once the zip is complete; the ticker adds the current stage's own 0 to
     * 50 share on top of it.
     */
    double progress = 0;
    /**
     * Length in bytes of the finished ENRC.zip, used as the denominator for the extraction half of
     * the progress bar.
     */
    long tamanhoArquivoBaixado = 0;
    /**
     * Version written to the version file; onCreate replaces it with the server value before
     * baixar can run, because baixar is only reached after parseInt has succeeded.
     */
    int versaoCarta = 3;
    /**
     * Volatile because stop() clears it from the unzip worker thread while the ticker reads it on
     * the main thread.
     */
    private volatile boolean started = false;
    /**
     * Created while the activity is being constructed on the main thread, so the ticker it posts
     * runs on the main looper and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Status caption that the ticker switches between the download text and the install text.
     */
    TextView txtbaixar;
    /**
     * While progress is below 50 the bar shows the downloaded share, zip bytes × 50 / size: 50 MB
     * of a 200 MB archive gives 12.5, cut to 12 %. From 50 on it shows 50 plus the extracted
     * share, (bytes in ENRCLOW + ENRCHIGH) / zip length × 50: 40 MB extracted from a 100 MB zip
     * gives 50 + 20 = 70 %.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A tick that slips past removeCallbacks still sees started as false, so it draws
            // nothing and does not repost.
            if (started){
                // Reposting itself here makes it repeat about every millisecond until stop() clears
                // started and removes the callback; without start(), so a stop() from the unzip
                // thread during this tick holds.
                handler.postDelayed(this, 1);
                int progressBarDownload;
                if (progress < 50){
                    txtbaixar.setText("Baixando ENRC-L e ENRC-H");
                    // size is the static length from the last lookup; baixar only calls start()
                    // after the space check has set it.
                    File file = new File(getFilesDir()+"/" + carta + ".zip");
                    float fileSize = 0;
                    if(file.exists()){
                        // Before the first bytes reach disk the file does not exist, so this share
                        // stays 0.
                        fileSize = (float) (file.length()*50.0/size);
                    }
                    progressBarDownload = (int)progress + (int)fileSize;
                }else{
                    // This branch and the next one are complements, so this 0 is always replaced
                    // below; it exists only to satisfy definite assignment.
                    progressBarDownload = 0;
                }
                if (progress >= 50){
                    txtbaixar.setText("Instalando ENRC-L e ENRC-H");
                    float fileSize = 0;
                    // Only these two folders are measured, so other extracted entries do not move
                    // the bar.
                    if(new File(getFilesDir()+"/ENRCLOW").exists()){
                        fileSize = folderSize(new File(getFilesDir()+"/ENRCLOW"));
                    }
                    if(new File(getFilesDir()+"/ENRCHIGH").exists()){
                        fileSize = fileSize + folderSize(new File(getFilesDir()+"/ENRCHIGH"));
                    }
                    // fileSize / tamanhoArquivoBaixado is float division, so the fraction survives
                    // until the final int cast.
                    progressBarDownload = (int)progress + (int)((float)(fileSize/tamanhoArquivoBaixado)*50);
                }
                // Extracted bytes can exceed the compressed length, for example 300 MB from a 100
                // MB zip gives 50 + 150 = 200, so the value is capped at 100.
                if (progressBarDownload >= 100){
                    progressBarDownload = 100;
                }
                // These are the static view fields that onCreate assigned.
                progressBarBaixar.setProgress(progressBarDownload);
                txtprogressBar.setText(String.valueOf(progressBarDownload)+"%");
            }

        }
    };
    /**
     * Holds the anonymous version request started in onCreate, whose onPostExecute drives the rest
     * of the flow.
     */
    ObterVersaoENRC obterVersaoENRC;
    /**
     * False on the first baixar call, which then only starts the space check. The check sets it to
     * true on the main thread when space suffices, so the baixar call that follows skips the check
     * and goes straight to the download.
     */
    boolean liberaDownload = false;
    /**
     * Free bytes on the data partition, computed as available blocks × block size. The space-check
     * thread writes it, and the main thread reads it after runOnUiThread.
     */
    long memoriaInternaDisponivel;
    /**
     * Required-space text shown in the low-space dialog, such as "300.00 MB"; it stays "0" until
     * the check formats it.
     */
    String strTamanhoArquivo = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baixar_enrc);
        progressBarBaixar = findViewById(R.id.progressBarBaixar);
        txtprogressBar = findViewById(R.id.txtPorcentagem);
        txtbaixar = findViewById(R.id.textView5);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The result picks the path: a version string leads to wiping the old install and calling
        // baixar, and null leads to the error dialog. onPostExecute runs on the main thread, so
        // the first baixar call and these dialogs start there.
        this.obterVersaoENRC = (ObterVersaoENRC) new ObterVersaoENRC() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(s != null){
                    // The response body must be a plain integer for parseInt; the value is used
                    // only for the version file written at the end.
                    versaoCarta = Integer.parseInt(s);


                    // The old ENRCLOW and then ENRCHIGH are removed before any download, and
                    // baixar is called only if every folder that existed was deleted. Each
                    // deleteDir call is guarded by exists() because deleting a missing path
                    // returns false and would stop the chain.
                    if( new File(getFilesDir()+"/ENRCLOW").exists()){
                        if (deleteDir(new File(getFilesDir()+"/ENRCLOW"))){
                            if( new File(getFilesDir()+"/ENRCHIGH").exists()){
                                if (deleteDir(new File(getFilesDir()+"/ENRCHIGH"))){
                                    baixar();
                                }
                            }else{
                                baixar();
                            }
                        }
                    }else{
                        baixar();
                    }

                }
                // Null covers a non-200 reply and any exception in the request; OK returns to
                // MapsActivity and closes this screen.
                if(s == null){
                    // Alerta
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarENRC.this);
                    builder.setMessage("Não foi possível baixar as cartas, verifique sua conexão com a internet.");
                    // Not cancelable, so the OK button is the only way out.
                    builder.setCancelable(false);


                    builder.setPositiveButton(
                            "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(BaixarENRC.this, MapsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });


                    AlertDialog alert = builder.create();
                    alert.show();
                    // Styling comes after show(), because the dialog window and its buttons are
                    // only built by then.
                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // The same LayoutParams object is given to both buttons, so they share one
                    // weight.
                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    positiveButtonLL.weight = 10;
                    positiveButton.setLayoutParams(positiveButtonLL);
                    negativeButton.setLayoutParams(positiveButtonLL);

                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                    positiveButton.setBackgroundColor(Color.parseColor("#00353839"));
                    negativeButton.setBackgroundColor(Color.parseColor("#00353839"));
                    // The message is centred and set to white bold text to sit on the bordercolor
                    // background.
                    TextView textView = alert.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }
        }.execute();


    }
    /**
     * Fetches the current chart version as text on an AsyncTask worker; onCreate subclasses it
     * anonymously to act on the result.
     */
    public class ObterVersaoENRC extends AsyncTask<Void, Void, String> {

        /**
         * cancel(true) is requested only while the task is RUNNING, so calling this before
         * execute() or after the task has completed has no effect.
         */
        public void cancelTask() {
            if (getStatus() == Status.RUNNING) {
                this.cancel(true);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Cancellation is checked only here, before the request. Once a task is cancelled,
            // AsyncTask delivers its result to onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return null;
            }

            try {
                URL url = new URL("https://cartas.example/wp-json/api/YOUR_API_ID/versao-enrc");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // A plain GET with no extra headers; the body is read only for HTTP 200.
                urlConnection.setRequestMethod("GET");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder result = new StringBuilder();
                    String line;

                    // Lines are joined with no separator, so a body of "4" followed by a newline
                    // becomes "4", ready for parseInt.
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }

                    bufferedReader.close();

                    return result.toString();
                }
            } catch (Exception e) {
                // Lidar com a exceção, se necessário
            }

            // Reached on any non-200 code and on any exception, such as a malformed URL or no
            // network; the caller treats null as a failure.
            return null;
        }

        /**
         * Only calls super; the anonymous subclass in onCreate supplies the real handling.
         */
        @Override
        protected void onPostExecute(String versao) {
            super.onPostExecute(versao);
        }
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete() removes
     * only an empty directory. It stops at the first child that fails and returns false, leaving
     * the remaining entries in place. A plain file is deleted directly, and a path that does not
     * exist returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            // list() returns bare names, so each one is joined to dir before recursing.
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

    /**
     * Extracts every entry of _zipFile under _targetLocation after dropping the first path
     * component of each entry name. It returns true only when every entry was written. Any
     * IOException, including an entry whose path leaves the target, returns false, and files
     * already written stay on disk.
     */
    public Boolean unzip(String _zipFile, String _targetLocation) {
        // Each read copies up to 8 KiB of the current entry through this buffer.
        final int  BUFFER = 8192;
        ZipInputStream zin = null;
        try
        {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile)));
            ZipEntry ze = null;
            // The canonical form resolves .. and links, so the containment check below compares
            // real paths.
            String canonicalTarget = new File(_targetLocation).getCanonicalPath();

            // This byte[] and int are used to write data to write to file from zin (zipInputStream)
            byte[] buffer = new byte[BUFFER];
            int count;

            // Loop for each entry (file or folder) inside zip folder
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();
                // Drop the first path component of the entry name
                int index = filename.indexOf("/");
                // For example, "ENRC/ENRCLOW/a.png" becomes "ENRCLOW/a.png". A name with no slash
                // has index -1 and is kept whole, and the top entry "ENRC/" becomes an empty name
                // that resolves to the target itself.
                String newFilename = filename.substring(index + 1);

                File file = new File(_targetLocation, newFilename);
                String canonicalFile = file.getCanonicalPath();
                // Accepts the target itself or any path beneath it. An entry such as
                // "x/../../other" becomes "../../other", resolves outside the target and aborts
                // the whole extraction.
                if (!canonicalFile.equals(canonicalTarget)
                        && !canonicalFile.startsWith(canonicalTarget + File.separator))
                    throw new IOException("Invalid path: " + filename);
                // For a file entry, its parent folder is created, since an archive need not list
                // folder entries before their files.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                // mkdirs is tried only when the folder is missing, because it returns false for an
                // existing folder and that would look like a failure.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;

                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // zin.read returns -1 at the end of the current entry, not at the end of the
                    // archive, so this loop copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    // Closed in finally so that a failed write does not leave the output file
                    // open.
                    fout.close();
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            // Close errors are swallowed and do not change the returned result.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        if (progress < 100){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Deseja sair e cancelar o download ?");
            builder.setCancelable(false);


            builder.setPositiveButton(
                    "Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            File file = new File(getFilesDir()+"/" + carta + ".zip");
                            if(file.exists()){
                                file.delete();
                            }
                            if( new File(getFilesDir()+"/ENRCLOW").exists()){

                                if (deleteDir(new File(getFilesDir()+"/ENRCLOW"))){
                                    if( new File(getFilesDir()+"/ENRCHIGH").exists()){
                                        if (deleteDir(new File(getFilesDir()+"/ENRCHIGH"))){
                                            finish();
                                        }

                                    }else{
                                        finish();
                                    }
                                }


                            }else{
                                finish();
                            }


                        }
                    });
            // Não has an empty handler; pressing the button dismisses the dialog and the work
            // carries on.
            builder.setNegativeButton(
                    "Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            // As in the other dialogs, one shared LayoutParams object gives both buttons the same
            // weight.
            positiveButtonLL.weight = 100;
            positiveButton.setLayoutParams(positiveButtonLL);
            negativeButton.setLayoutParams(positiveButtonLL);

            positiveButton.setTextColor(Color.parseColor("#00919E"));
            negativeButton.setTextColor(Color.parseColor("#00919E"));
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        }else{
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }
    /**
     * Static, so they hold whatever views the most recent onCreate found; the ticker writes
     * percentages into them.
     */
    static ProgressBar progressBarBaixar;
    static TextView txtprogressBar;
    /**
     * Returns the recursive total of file lengths under directory; folders add nothing of their
     * own, only their contents. The ticker uses it to measure extraction progress.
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
     * Clears started first and then removes queued ticks. A tick running at that moment may repost
     * once, but the next tick sees started as false and ends.
     */
    public void stop(){
        started = false;
        handler.removeCallbacks(runnable);
    }
    /**
     * Sets started before posting, so the first tick, one millisecond later, passes its check.
     */
    public void start(){
        started = true;
        handler.postDelayed(runnable, 1);
    }
    /**
     * Static, written by the space-check thread and again by every DownloadFiles call, so it holds
     * the length for the last URL looked up. The ticker and the completeness check after the ENRC
     * download read it.
     */
    static long size;
    /**
     * Copies sourceUrl to destinationFile in 1 KiB chunks. The length goes into size from one
     * connection, and the body is read through a second connection from openStream. Network and
     * file errors propagate as IOException and can leave a partly written file, which the callers
     * delete.
     */
    public void DownloadFiles(String sourceUrl, String destinationFile) throws IOException {
        InputStream inputStream = null;
        DataInputStream dataInputStream  = null;

        URL url = new URL(sourceUrl);
        size = url.openConnection().getContentLengthLong(); // File size in bytes
        inputStream = url.openStream();
        // try-with-resources closes the input stream and the file on every exit, including an
        // early stop.
        try (InputStream in = inputStream;
             FileOutputStream fileOutputStream = new FileOutputStream(new File(destinationFile))) {
            dataInputStream = new DataInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int length;

            // Stops early once the screen is finishing (Back, "Sim").
            while (!isFinishing() && (length = dataInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Runs in two passes. The first, with liberaDownload false, starts a worker that measures the
     * archive and free space; that worker calls baixar again on the main thread when space
     * suffices. The second pass starts the ticker and the chain: ENRC.zip download, extraction,
     * dados.zip download, extraction, then the version file and MapsActivity.
     */
    public void baixar(){
        // Cancelled with Back while the version or the space was being checked.
        if (isFinishing()) return;

        // Each pass begins with no zip on disk, so the completeness check cannot accept a file
        // left over from an earlier run.
        File file = new File(getFilesDir()+"/" + carta + ".zip");
        if(file.exists()){
            file.delete();
        }

        if(!liberaDownload){
            Thread threadTamanhoArquivo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://cartas.example/wp-content/uploads/2023/07/ENRC.zip");
                        URLConnection mURLConnection = url.openConnection();
                        // Content length of the archive; the download needs twice this, once for
                        // the zip and once for its extracted files.
                        size = mURLConnection.getContentLengthLong();
                        // StatFs on the data directory reports the free blocks and block size of
                        // that partition.
                        File path = Environment.getDataDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        memoriaInternaDisponivel = (availableBlocks * blockSize);
                        // size / 1048576 is long division, so the length is cut to whole MiB
                        // before doubling: 157,286,400 bytes is 150, shown as "300.00 MB".
                        float tamanhoArquivo = (float) ((size / 1048576) * 2.0);
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo);
                        strTamanhoArquivo +=" MB";

                        // At 1000 or more the text switches to GB: 600 MiB doubled is 1200, and
                        // 1200 / 1024 gives "1.17 GB".
                        if (tamanhoArquivo >= 1000){
                            tamanhoArquivo = (float) (tamanhoArquivo/1024.0);
                            strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo);
                            strTamanhoArquivo +=" GB";
                        }


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compares exact bytes: 150 MiB needs 300 MiB, so with 280 MiB
                                // free the dialog explains the shortage and Ok closes the screen.
                                if ((size*2) >= memoriaInternaDisponivel){
                                    liberaDownload = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarENRC.this);
                                    builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\n" +
                                            "É necessário ter no minimo " + strTamanhoArquivo + " disponíveis na memória interna do seu dispositivo para poder baixar as cartas.");
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(
                                            "Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    positiveButtonLL.weight = 100;
                                    positiveButton.setLayoutParams(positiveButtonLL);
                                    negativeButton.setLayoutParams(positiveButtonLL);

                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                                    positiveButton.setBackgroundColor(Color.parseColor("#00353839"));
                                    negativeButton.setBackgroundColor(Color.parseColor("#00353839"));
                                    TextView textView = alert.findViewById(android.R.id.message);
                                    textView.setGravity(Gravity.CENTER);
                                    textView.setTextColor(Color.parseColor("#ffffff"));
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                                // The complementary case. liberaDownload is set before the call,
                                // so baixar skips the check and starts downloading.
                                if ((size*2) < memoriaInternaDisponivel){
                                    liberaDownload = true;
                                    baixar();
                                }
                            }
                        });

                    } catch (IOException e) {
                        // A failed lookup is rethrown as an unchecked RuntimeException on this
                        // worker thread.
                        throw new RuntimeException(e);
                    }

                }
            });
            threadTamanhoArquivo.start();
        }

        // Reached only after the check has passed. On the first pass the check thread has only
        // just started, so liberaDownload is still false here.
        if (liberaDownload){
            // The ticker starts before the worker, so the bar follows the zip as it grows on disk.
            start();
            Thread threadBaixar = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadFiles("https://cartas.example/wp-content/uploads/2023/07/ENRC.zip",getFilesDir()+"/" + carta + ".zip");
                    } catch (IOException e) {
                        // A dropped connection leaves no complete zip, so the check below shows
                        // the failure dialog.
                        new File(getFilesDir()+"/" + carta + ".zip").delete();
                    }
                        // Runs whether or not the download threw, so the file check below decides
                        // the outcome.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Back or a dialog has already finished the screen, so no further
                                // stage starts.
                                if (isFinishing()) return;
                                File file = new File(getFilesDir()+"/" + carta + ".zip");
                                // Accepts the zip only when it is at least the announced length; a
                                // copy stopped early by isFinishing() leaves it smaller.
                                if (file.exists() && file.length()>= size) {
                                    // Setting 50 moves the ticker to the extraction half, which is
                                    // measured against the zip length stored next.
                                    progress = 50;
                                    tamanhoArquivoBaixado = file.length();
                                    Thread threadDescompactar = new Thread(new Runnable() {
                                        public void run() {
                                            // Entries land directly under the files folder once
                                            // their first path component is dropped. The ticker
                                            // measures ENRCLOW and ENRCHIGH there while this runs.
                                            if (unzip(getFilesDir() + "/" + carta + ".zip", getFilesDir() + "")) {
                                                // The ticker stops here, so the bar keeps its last
                                                // value through the dados stage.
                                                stop();
                                                File file = new File(getFilesDir() + "/" + carta + ".zip");
                                                // The archive is removed once it has been extracted,
                                                // which frees its space before the second download.
                                                file.delete();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // dados.zip follows the same pattern: download on a
                                                        // worker, a main-thread check, then extraction on
                                                        // another worker.
                                                        Thread threadBaixarDados = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // This call overwrites size with the dados.zip
                                                                    // length; the ticker is already stopped at this
                                                                    // point.
                                                                    DownloadFiles("https://cartas.example/wp-content/uploads/dados.zip",getFilesDir()+"/dados.zip");
                                                                } catch (IOException e) {
                                                                    // No dados.zip then: the check below shows the failure dialog.
                                                                    new File(getFilesDir()+"/dados.zip").delete();
                                                                }
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Finishing by Back or a dialog ends the chain
                                                                            // before dados.zip is extracted.
                                                                            if (isFinishing()) return;
                                                                            Thread threadDescompactarDados = new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Unlike ENRC.zip, dados.zip is checked only for
                                                                                    // presence, not against its announced length.
                                                                                    if(new File(getFilesDir()+"/dados.zip").exists()){
                                                                                        // dados.zip is extracted into its own dados folder,
                                                                                        // not into the files folder.
                                                                                        if (unzip(getFilesDir()+"/dados.zip",getFilesDir()+"/dados")){
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {

                                                                                                    try {

                                                                                                        File file = new File(getFilesDir() + "/dados.zip");
                                                                                                        if (file.exists()) {
                                                                                                            file.delete();
                                                                                                        }

                                                                                                        List<String> versao = new ArrayList<String>();
                                                                                                        versao.add(String.valueOf(versaoCarta));
                                                                                                        // The version is stored as a serialized List<String>
                                                                                                        // holding one element, inside ENRCHIGH. Readers must
                                                                                                        // use ObjectInputStream. If ENRCHIGH is absent, the
                                                                                                        // IOException is caught below: no navigation, the
                                                                                                        // install error instead.
                                                                                                        FileOutputStream fos = new FileOutputStream(new File(getFilesDir() + "/ENRCHIGH", carta + "atual.txt"));
                                                                                                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                                                                                                        oos.writeObject(versao);
                                                                                                        oos.close();
                                                                                                        // commit() writes synchronously, so cartaSelecionada
                                                                                                        // is already 0 on disk before MapsActivity is
                                                                                                        // started.
                                                                                                        SharedPreferences getPrefs = getSharedPreferences("label", MODE_PRIVATE);
                                                                                                        SharedPreferences.Editor editor = getPrefs.edit();
                                                                                                        editor.putInt("cartaSelecionada", 0);
                                                                                                        editor.commit();
                                                                                                        Intent intent = new Intent(BaixarENRC.this, MapsActivity.class);
                                                                                                        startActivity(intent);
                                                                                                        // Closing this screen after starting the map removes
                                                                                                        // it from the back stack.
                                                                                                        finish();
                                                                                                    } catch (IOException e) {
                                                                                                        // No version file (its folder is not in the archive, or no space): not installed.
                                                                                                        CaixaDeTexto.avisar(BaixarENRC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                                                                                    }

                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            // On a failed extraction the archive is removed and
                                                                                            // the install-failure notice is shown; its callback
                                                                                            // finishes the screen.
                                                                                            new File(getFilesDir() + "/dados.zip").delete();
                                                                                            CaixaDeTexto.avisar(BaixarENRC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                                                                        }
                                                                                    }else{
                                                                                        // ALERTA, built on the main thread
                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(BaixarENRC.this);
                                                                                                builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                                                                                builder.setCancelable(false);

                                                                                                builder.setNegativeButton(
                                                                                                        "Sair", new DialogInterface.OnClickListener() {
                                                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                                // Sair clears the zip and both installed folders in
                                                                                                                // order, finishing only when every existing folder
                                                                                                                // was deleted.
                                                                                                                File file = new File(getFilesDir()+"/" + carta + ".zip");
                                                                                                                if(file.exists()){
                                                                                                                    file.delete();
                                                                                                                }
                                                                                                                if( new File(getFilesDir()+"/ENRCLOW").exists()){
                                                                                                                    if (deleteDir(new File(getFilesDir()+"/ENRCLOW"))){
                                                                                                                        if( new File(getFilesDir()+"/ENRCHIGH").exists()){
                                                                                                                            if (deleteDir(new File(getFilesDir()+"/ENRCHIGH"))){
                                                                                                                                finish();
                                                                                                                            }
                                                                                                                        }else{
                                                                                                                            finish();
                                                                                                                        }
                                                                                                                    }
                                                                                                                }else{
                                                                                                                    finish();
                                                                                                                }
                                                                                                            }
                                                                                                        });

                                                                                                AlertDialog alert = builder.create();
                                                                                                alert.show();
                                                                                                // Styled after show() like the other dialogs: a
                                                                                                // shared button weight, tinted button text and a
                                                                                                // centred white bold message.
                                                                                                alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                                                                                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                                                                                Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                                                                                LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                                                                                positiveButtonLL.weight = 100;
                                                                                                positiveButton.setLayoutParams(positiveButtonLL);
                                                                                                negativeButton.setLayoutParams(positiveButtonLL);

                                                                                                positiveButton.setTextColor(Color.parseColor("#00919E"));
                                                                                                negativeButton.setTextColor(Color.parseColor("#00919E"));
                                                                                                TextView textView = alert.findViewById(android.R.id.message);
                                                                                                textView.setGravity(Gravity.CENTER);
                                                                                                textView.setTextColor(Color.parseColor("#ffffff"));
                                                                                                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                                                                                            }
                                                                                        });
                                                                                    }

                                                                                }
                                                                            });
                                                                            threadDescompactarDados.start();
                                                                        }
                                                                    });
                                                            }
                                                        });
                                                        threadBaixarDados.start();
                                                    }
                                                });
                                            } else {
                                                stop();
                                                new File(getFilesDir() + "/" + carta + ".zip").delete();
                                                // A failed ENRC extraction stops the ticker, deletes
                                                // the zip and shows the install-failure notice,
                                                // whose callback closes the screen.
                                                CaixaDeTexto.avisar(BaixarENRC.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                            }
                                        }
                                    });
                                    threadDescompactar.start();


                                } else {
                                    // ALERTA
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarENRC.this);
                                    // Reached when the zip is missing or shorter than size; Sair
                                    // removes what was downloaded or installed and closes the
                                    // screen.
                                    builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                    builder.setCancelable(false);

                                    builder.setNegativeButton(
                                            "Sair", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Same cleanup order as Back's Sim: the zip first,
                                                    // then ENRCLOW, then ENRCHIGH, each folder only if
                                                    // it exists.
                                                    File file = new File(getFilesDir() + "/" + carta + ".zip");
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                    if (new File(getFilesDir() + "/ENRCLOW").exists()) {
                                                        if (deleteDir(new File(getFilesDir() + "/ENRCLOW"))) {
                                                            if (new File(getFilesDir() + "/ENRCHIGH").exists()) {
                                                                if (deleteDir(new File(getFilesDir() + "/ENRCHIGH"))) {
                                                                    finish();
                                                                }
                                                            } else {
                                                                finish();
                                                            }
                                                        }
                                                    } else {
                                                        finish();
                                                    }
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    // Styling is applied after show(), when the window and its
                                    // buttons exist.
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    positiveButtonLL.weight = 100;
                                    positiveButton.setLayoutParams(positiveButtonLL);
                                    negativeButton.setLayoutParams(positiveButtonLL);

                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                                    TextView textView = alert.findViewById(android.R.id.message);
                                    textView.setGravity(Gravity.CENTER);
                                    textView.setTextColor(Color.parseColor("#ffffff"));
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                            }
                        });
                }
            });
            // The download worker starts last, after the ticker is already running on the main
            // thread.
            threadBaixar.start();
        }
    }

}
