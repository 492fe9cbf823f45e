/*
 * Downloads the GPWS zip into app-private storage, extracts it into a folder of the same name,
 * then opens the map screen, with a percentage counter shown throughout. onCreate clears any old
 * folder and calls baixar. baixar first runs a worker thread that reads the remote size and
 * compares twice that size with free internal space. If the zip fits, the callback sets
 * liberaDownload and calls baixar again, which now starts the counter and a download thread. When
 * the download callback finds a zip at least as long as the reported size, it sets progress to 50
 * and extracts on another thread. The counter reads the shared fields progress, size and
 * tamanhoArquivoBaixado, while the download loop and the callbacks check isFinishing, so leaving
 * the screen halts the later stages.
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BaixarGPWS extends AppCompatActivity {
    /**
     * Base name of the download (<filesDir>/GPWS.zip) and of the folder it is extracted into
     * (<filesDir>/GPWS).
     */
    String carta = "GPWS";

    ProgressBar progressBarBaixar;
    StorageReference storageRef;
    TextView txtprogressBar;
    TextView txtbaixar;
    TextView txtconectar;

    /**
     * Base percentage of the counter: 0 while downloading, set to 50 once the zip is complete;
     * Back asks for confirmation while it is below 100.
     */
    double progress = 0.0;
    double progress2 = 0.0;

    /**
     * Length of the finished zip, recorded before extraction; the counter uses it as the
     * denominator of its second half.
     */
    long tamanhoArquivoBaixado = 0;

    /**
     * Written by stop() on the extraction thread and read by the counter on the UI thread, hence
     * volatile.
     */
    private volatile boolean started = false;
    /**
     * Created with the looper of the thread that constructs the activity, so the counter runs on
     * the UI thread where it may touch views.
     */
    private Handler handler = new Handler();
    // Progress counter: the first half follows the download, the second half the extraction
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started){
                int progressForCounter;
                // Posted without start(), so a stop() from the unzip thread during this tick holds.
                handler.postDelayed(this, 1);
                progressForCounter=0;
                // Download half: the zip bytes on disk are scaled to 0–50 against the reported
                // size, e.g. 30 MB of a 120 MB zip gives 30*50/120 = 12, plus progress 0, so 12%.
                if (progress < 50.0){
                    txtbaixar.setText("Baixando GPWS");
                    File arquivo = new File(getFilesDir()+"/"+carta+".zip");
                    if (arquivo.exists()){
                        progressForCounter = (int) (float) (arquivo.length() * 50.0 / size);
                    } else {
                        progressForCounter = 0;
                    }
                    progressForCounter = progressForCounter + (int)progress;
                }

                // Extraction half: the bytes extracted so far are scaled to 0–50 against the zip
                // length, then 50 is added, e.g. 40 MB extracted from an 80 MB zip gives 25 + 50 =
                // 75%.
                if (progress >= 50.0){
                    txtbaixar.setText("Instalando GPWS");
                    File file = new File(getFilesDir()+"/GPWS");
                    if (file.exists()){
                        progressForCounter = (int) ((float) (50 * ((float) folderSize(new File(getFilesDir()+"/GPWS")) / (float) tamanhoArquivoBaixado)) + (int)progress);
                    } else {
                        progressForCounter = progressForCounter + (int)progress;
                    }
                }

                // Extracted bytes can exceed the zip length, so the second half can pass 50; the
                // display is capped at 100%.
                if (progressForCounter >= 100){
                    progressForCounter = 100;
                }
                txtprogressBar.setText(String.valueOf(progressForCounter)+"%");
                progressBarBaixar.setProgress(progressForCounter);
            }
        }
    };

    /**
     * False until the space check passes; baixar reads it to choose between running the check and
     * running the download.
     */
    boolean liberaDownload = false;
    /**
     * Required space shown in the refusal dialog, already doubled.
     */
    String strTamanhoArquivo = "0";

    /**
     * Content length reported by the server, or -1 when the server does not report one. It is
     * static, written by worker threads and read by the counter and the completeness check.
     */
    static long size = 0;

    /**
     * Free bytes in the data partition, as reported by StatFs.
     */
    long memoriaInternaDisponivel = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_baixar_gpws);
        
        progressBarBaixar = findViewById(R.id.progressBarBaixar);
        txtprogressBar = findViewById(R.id.txtPorcentagem);
        txtbaixar = findViewById(R.id.textView5);
        txtconectar = findViewById(R.id.conecte);

        // Keeps the screen on for the whole download and extraction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A previous extraction is cleared first; if the folder cannot be fully removed, baixar is
        // not called.
        if (new File(getFilesDir() + "/GPWS").exists()){
            if(deleteDir(new File(getFilesDir() + "/GPWS"))){
                baixar();
            }
        } else {
            baixar();
        }
        
    }

    /**
     * Extracts every file entry of zipFile into location, dropping the first path component of
     * each entry name. Returns false on any I/O error and leaves whatever was already written. The
     * local size shadows the static download size.
     */
    public Boolean unzip(String zipFile , String location) {
        int size;
        int BUFFER_SIZE = 8192;
        ZipInputStream zin = null;
        try {
            try {
                zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                String basePath = new File(location).getCanonicalPath();
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location;
                    // Cuts everything up to the first slash, so "GPWS/data/a.bin" becomes
                    // "data/a.bin"; a name without a slash is kept whole because indexOf gives -1
                    // and the substring starts at 0.
                    String foldin = ze.getName().substring(ze.getName().indexOf("/") +1);
                    File unzipFile = new File(path , foldin);
                    String unzipPath = unzipFile.getCanonicalPath();
                    // An entry that resolves outside location, for instance through "../", aborts
                    // extraction; a name that strips to empty resolves to location itself and is
                    // allowed.
                    if (!unzipPath.equals(basePath) && !unzipPath.startsWith(basePath + File.separator))
                        throw new IOException("Invalid path: " + unzipPath);
                    // A directory entry creates itself; a file entry creates its parent, so nested
                    // files are written even when the zip lists no directory entry for them.
                    File parentDir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();
                    if (!parentDir.isDirectory() && !parentDir.mkdirs())
                        throw new FileNotFoundException("Invalid path: "
                                + parentDir.getAbsolutePath());
                    // The braces below form a plain block that only file entries reach, because
                    // directory entries continue before it.
                    if (ze.isDirectory()) continue;{
                        FileOutputStream fout = new FileOutputStream(unzipFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        try{
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the archive, so each file receives only its own bytes.
                            while ((size = zin.read(buffer)) != -1){
                                fout.write(buffer ,0 ,size);
                            }
                        }
                        finally{fout.close();}
                    }
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        finally{
            // Errors on close are ignored, so they cannot replace the result already being
            // returned.
            if(zin != null){
                try{zin.close();} catch(IOException e){}
            }
        }
    }

    /**
     * Deletes depth-first, children before the directory, because File.delete removes only empty
     * directories. It stops and returns false at the first child that cannot be deleted, and a
     * path that does not exist also yields false from delete.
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
    public void onBackPressed(){
        if (progress < 100.0){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // "Não" only closes the dialog, and the download or extraction goes on.
            builder.setMessage("Deseja sair e cancelar o download ?").setCancelable(false).setNegativeButton("Não",
                    new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        }
                    }).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    // "Sim" removes the partial zip. Only when GPWS/GPWS.txt is absent does it go
                    // on to remove the folder and finish. finish() makes isFinishing true, which
                    // ends the download loop and makes the pending callbacks return.
                    File arquivo = new File(getFilesDir()+"/"+carta+".zip");
                    if (arquivo.exists()){
                        arquivo.delete();
                    }
                    File arquivo2 = new File(getFilesDir()+"/"+carta+"/"+carta+".txt");
                    if (!arquivo2.exists()){
                        if (new File(getFilesDir()+"/"+carta).exists()){
                            // finish() runs only when the folder was fully deleted.
                            if(deleteDir(new File(getFilesDir()+"/"+carta))){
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
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            // Both buttons get the positive button's params with weight 100, so they split the row
            // equally.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pbutton.getLayoutParams();
            layoutParams.weight = 100;
            nbutton.setLayoutParams(layoutParams);
            pbutton.setLayoutParams(layoutParams);
            nbutton.setTextColor(Color.parseColor("#00919E"));
            pbutton.setTextColor(Color.parseColor("#00919E"));
            // The message view belongs to the built dialog, so it is styled only after show() has
            // created it.
            TextView messageText = alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            messageText.setTextColor(Color.parseColor("#ffffff"));
            messageText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the counter so it does not keep reposting itself after the screen is gone.
        stop();
        super.onDestroy();
    }

    /**
     * Sums file lengths recursively. The counter calls it on every tick during extraction, so its
     * cost grows with the number of extracted files.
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

    public void stop() {
        // Clearing the flag first keeps a tick that is already running from reposting, and
        // removeCallbacks drops a tick that is already queued.
        started = false;
        handler.removeCallbacks(runnable);
    }

    public void start() {
        // Sets the counter ticking on the UI thread; it reposts itself every millisecond until
        // stop().
        started = true;
        handler.postDelayed(runnable, 1);
    }

    /**
     * Streams the URL into fileName in 1 KB chunks on the calling thread, after refreshing the
     * static size. I/O errors propagate to the caller, and try-with-resources closes both streams
     * on every exit.
     */
    public void DownloadFiles(String url, String fileName) throws IOException
    {
        URL url2;

        url2 = new URL(url);
        URLConnection connection = url2.openConnection();
        // This connection is used only for the length; openStream below opens a second one for the
        // body.
        size = connection.getContentLengthLong();

        try (InputStream in = url2.openStream();
             FileOutputStream fos = new FileOutputStream(new File(fileName))) {
            DataInputStream stream = new DataInputStream(in);
            int bytesRead;
            byte[] buffer = new byte[1024];

            // Stops early once the screen is finishing (Back, "Sim").
            while (!isFinishing() && (bytesRead = stream.read(buffer)) > 0)
            {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Works in two passes. With liberaDownload false it only starts the space check, whose
     * callback sets the flag and calls baixar again; with the flag true it starts the counter and
     * the download. In the first pass the callback cannot run before this method returns on the UI
     * thread, so the second if is skipped.
     */
    public void baixar(){
        // Cancelled with Back while the space was being checked.
        if (isFinishing()) return;
        File arquivo = new File(getFilesDir()+"/"+carta+".zip");
        // Removes any leftover zip so the counter and the completeness check start from zero
        // bytes.
        if (arquivo.exists()){
            arquivo.delete();
        }
        if (liberaDownload == false) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL url  = new URL("https://cartas.example/wp-content/uploads/2023/07/GPWS.zip");
                        URLConnection connection = url.openConnection();
                        // Fills the static size that the counter and the completeness check use
                        // later.
                        size = connection.getContentLengthLong();

                        File tempFile = Environment.getDataDirectory();
                        final StatFs statFs = new StatFs(tempFile.getPath());
                        long blockSize = statFs.getBlockSizeLong();
                        long blockCount = statFs.getAvailableBlocksLong();
                        memoriaInternaDisponivel = blockSize * blockCount;
                        // The integer division runs before the doubling, so whole MB are kept: a
                        // 157,286,400-byte zip gives 150 * 2 = 300.00 MB, and a 600 MB zip gives
                        // 1200, shown as 1200/1024 = 1.17 GB.
                        float mb = (float) ((size / 1024 / 1024) * 2.0);
                        strTamanhoArquivo =  String.format(Locale.US, "%.2f", mb) + " MB";
                        if (mb >= 1000.0){
                            float gb = (float) ((mb / 1024.0));
                            strTamanhoArquivo =  String.format(Locale.US, "%.2f", gb) + " GB";
                        }
                        // The decision runs on the UI thread. Twice the zip size must be below the
                        // free space, the same doubled figure the message shows: a 300 MB zip with
                        // 500 MB free gives 600 >= 500 and is refused.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(size * 2 >= memoriaInternaDisponivel) {
                                    liberaDownload = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarGPWS.this);
                                    builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo " + strTamanhoArquivo + " disponíveis na memória interna do seu dispositivo para poder baixar e instalar o GPWS." )
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    // With too little space, the only way on is leaving
                                                    // the screen.
                                                    finish();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pbutton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    pbutton.setLayoutParams(layoutParams);
                                    nbutton.setLayoutParams(layoutParams);
                                    pbutton.setTextColor(Color.parseColor("#00919E"));
                                    nbutton.setTextColor(Color.parseColor("#00919E"));
                                    pbutton.setBackgroundColor(Color.parseColor("#00353839"));
                                    nbutton.setBackgroundColor(Color.parseColor("#00353839"));
                                    TextView messageText = alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                    messageText.setTextColor(Color.parseColor("#ffffff"));
                                    messageText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                                if(size * 2 < memoriaInternaDisponivel) {
                                    liberaDownload = true;
                                    // Second pass of baixar, which now takes the download branch.
                                    baixar();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Any I/O error during the check is rethrown as an unchecked exception on
                        // this worker thread.
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }
        if(liberaDownload == true) {
            // The counter starts before the download thread so it shows the zip as it grows.
            start();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Blocks this worker thread until the stream ends or the screen starts
                        // finishing.
                        DownloadFiles("https://cartas.example/wp-content/uploads/2023/07/GPWS.zip", getFilesDir() + "/" + carta + ".zip");
                    } catch (IOException e){
                        // A dropped connection leaves no complete zip, so the check below shows
                        // the failure dialog.
                        new File(getFilesDir() + "/" + carta + ".zip").delete();
                    }
                        // Runs after the download whether it succeeded or failed; on a finishing
                        // screen it does nothing.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (isFinishing()) return;
                                File arquivo = new File(getFilesDir()+"/"+carta+".zip");
                                // The zip counts as complete only when it is at least the reported
                                // length; with a size of -1, any existing zip passes.
                                if((arquivo.exists()) && (arquivo.length() >= size)) {
                                    // Switches the counter to its second half and fixes its
                                    // denominator before extraction starts.
                                    progress = 50.0;
                                    tamanhoArquivoBaixado = arquivo.length();
                                    // Extraction runs off the UI thread. On success the counter is
                                    // stopped, the zip is removed, and the next screen is opened;
                                    // on failure the counter stops and a message says so.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // Extracts into <filesDir>/GPWS, the folder that the
                                            // counter measures.
                                            if(unzip(getFilesDir() + "/" + carta + ".zip", getFilesDir() + "/" + carta)) {
                                                stop();
                                                File arquivo = new File(getFilesDir()+"/"+carta+".zip");
                                                arquivo.delete();
                                                try {
                                                    // Writes a one-element list ["1"] to
                                                    // GPWS/GPWSatual.txt by Java serialization; write
                                                    // errors are only printed, and the screen still
                                                    // moves on.
                                                    List<String> versao = new ArrayList<>();
                                                    versao.add("1");

                                                    FileOutputStream stream;
                                                    File arquivo2 = new File(getFilesDir() + "/" + carta, carta + "atual.txt");
                                                    stream = new FileOutputStream(arquivo2);
                                                    ObjectOutputStream outputStream = new ObjectOutputStream(stream);
                                                    outputStream.writeObject(versao);
                                                    outputStream.close();

                                                } catch (FileNotFoundException ex) {
                                                    ex.printStackTrace();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                                // Opens the map screen and finishes this one, so
                                                // Back does not return here.
                                                Intent intent = new Intent(BaixarGPWS.this, MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                stop();
                                                new File(getFilesDir() + "/" + carta + ".zip").delete();
                                                // Shows the shared install-failure notice with a
                                                // callback that finishes the screen.
                                                CaixaDeTexto.avisar(BaixarGPWS.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                            }
                                        }
                                    }).start();
                                } else {
                                    // The download failed or came up short: a single "Sair" button
                                    // runs the same cleanup as "Sim" in the back dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarGPWS.this);
                                    builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet." )
                                            .setCancelable(false)
                                            .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    File arquivo = new File(getFilesDir()+"/"+carta+".zip");
                                                    if (arquivo.exists()){
                                                        arquivo.delete();
                                                    }
                                                    File arquivo2 = new File(getFilesDir()+"/"+carta+"/"+carta+".txt");
                                                    if (!arquivo2.exists()){
                                                        if (new File(getFilesDir()+"/"+carta).exists()){
                                                            if(deleteDir(new File(getFilesDir()+"/"+carta))){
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
                                    Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    // Same button and message styling as the back dialog.
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pbutton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    nbutton.setLayoutParams(layoutParams);
                                    pbutton.setLayoutParams(layoutParams);
                                    nbutton.setTextColor(Color.parseColor("#00919E"));
                                    pbutton.setTextColor(Color.parseColor("#00919E"));
                                    TextView messageText = alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                    messageText.setTextColor(Color.parseColor("#ffffff"));
                                    messageText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                            }
                        });
                }
            }).start();
        }
    }
}
