/*
 * Downloads the zip archive named by carta, unpacks it into the app's files directory, writes a
 * version marker and then opens MapsActivity, showing percentage progress throughout. onCreate
 * removes any earlier extracted folder and calls baixar, which runs twice: the first pass checks
 * the remote size against free internal storage on a worker thread, and the second pass (once
 * liberaDownload is set) starts the progress runnable and a download thread. When the download
 * ends, the main thread checks the zip against the expected size and hands it to another thread
 * for unzip. The fields progress, size, tamanhoArquivoBaixado and started are shared between these
 * worker threads and the main-thread runnable, and isFinishing() lets Back cancel the later steps.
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
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class BaixarREA extends AppCompatActivity {
    ProgressBar progressBarBaixar;
    TextView txtbaixar;
    TextView txtconectar;
    TextView txtprogressBar;

    /*
     -------------------------------------------------------------------------------------------------------
                             ALTERAR NO ZIP E TXT DA REFERENCIA ABAIXO TAMBEM
     -------------------------------------------------------------------------------------------------------
     */
    String carta = "REA";

    /**
     * Base offset for the percentage: 0.0 while downloading and 50.0 once the zip is complete,
     * with the runnable adding a 0–50 share on top; since these are the only values set here,
     * onBackPressed always asks for confirmation.
     */
    double progress = 0.0;
    /**
     * Byte length of the finished zip, recorded before unzip starts; it is the denominator for the
     * extraction half of the progress bar.
     */
    long tamanhoArquivoBaixado = 0;
    /**
     * Written by stop() on the unzip worker thread and read by the runnable on the main thread, so
     * it is volatile to make the change visible across threads.
     */
    private volatile boolean started = false;
    /**
     * Created during field initialisation, which happens on the main thread, so every post lands
     * on the main looper where views may be touched.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baixar_r_e);
        progressBarBaixar = findViewById(R.id.progressBarBaixar);
        txtprogressBar = findViewById(R.id.txtPorcentagem);
        txtbaixar = findViewById(R.id.textView5);
        txtconectar = findViewById(R.id.conecte);

        // Keeps the display awake so the device does not sleep partway through a long download or
        // extraction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An old extracted folder is removed first so that folderSize counts only newly unpacked
        // files; if deleteDir fails, baixar is not called and no download starts.
        if (new File(getFilesDir() + "/" + carta).exists()) {
            if (deleteDir(new File(getFilesDir() + "/" + carta))) {
                baixar();
            }
        } else {
            baixar();
        }
    }

    /**
     * Unpacks entries one by one into targetDirectory, dropping each entry's first path segment.
     * It returns true only if every entry is written and false on any IOException, leaving already
     * written files in place.
     */
    public Boolean unzip(String zipFile, String targetDirectory) {
        ZipInputStream zis = null;
        try {
            int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            String canonicalTarget = new File(targetDirectory).getCanonicalPath();
            ZipEntry ze;
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                // remove a pasta raiz do caminho da entrada
                String zeName = ze.getName();
                // For example, "REA/maps/a.png" becomes "maps/a.png". A name with no slash gives
                // indexOf −1, so substring(0) keeps it whole, and "REA/" becomes "", which maps to
                // the target itself.
                zeName = zeName.substring(zeName.indexOf("/")+1);
                File file = new File(targetDirectory, zeName);
                String canonicalFile = file.getCanonicalPath();
                // The canonical path must equal the target or lie under target plus separator, so
                // "../x" resolving to a sibling of the target is rejected. Adding the separator
                // also stops a sibling such as "REA2" from matching by prefix.
                if (!canonicalFile.equals(canonicalTarget)
                        && !canonicalFile.startsWith(canonicalTarget + File.separator))
                    throw new IOException("Invalid path: " + ze.getName());
                // A directory entry creates itself; a file entry needs only its parent, since zips
                // may list files without separate directory entries.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns −1 at the end of the current entry rather than the whole
                    // archive, so each loop copies exactly one file.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
            return true;
        } catch(IOException ioe) {
            return false;
        } finally {
            if (zis!=null) {
                try { zis.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, leaving the
     * rest in place. File.delete also handles plain files, and a path that does not exist returns
     * false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    @Override
    public void onBackPressed() {
        // "Não" only closes the dialog. "Sim" deletes the partial zip and, unless the atual.txt
        // marker shows a finished install, removes the extracted folder before finish(). That
        // finish makes isFinishing() true for the download loop and the later checks.
        if (progress < 100){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Deseja sair e cancelar o download ?")
                    .setCancelable(false)
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            File arquivo = new File(getFilesDir() + "/" + carta + ".zip");
                            if (arquivo.exists()){
                                arquivo.delete();
                            }
                            if (!new File(getFilesDir() + "/" + carta + "/" + carta+"atual.txt").exists()) {
                                if (new File(getFilesDir() + "/" + carta).exists()) {
                                    if (deleteDir(new File(getFilesDir() + "/" + carta))) {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            }

                        }
                    });
            //Creating dialog box
            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            // One LayoutParams object with weight 100 is given to both buttons so they share the
            // dialog width equally.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            layoutParams.weight = 100;
            positiveButton.setLayoutParams(layoutParams);
            negativeButton.setLayoutParams(layoutParams);
            positiveButton.setTextColor(Color.parseColor("#00919E"));
            negativeButton.setTextColor(Color.parseColor("#00919E"));
            TextView textMessage = alert.findViewById(android.R.id.message);
            textMessage.setGravity(Gravity.CENTER);
            textMessage.setTextColor(Color.parseColor("#ffffff"));
            textMessage.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the progress runnable from reposting itself once the activity is gone.
        stop();
        super.onDestroy();
    }

    /**
     * Recursively sums file lengths under directory. During extraction this total is the numerator
     * of the progress ratio.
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
     * Clearing started first means a tick that runs before removeCallbacks takes effect neither
     * reposts nor updates the views.
     */
    public void stop(){
        started = false;
        handler.removeCallbacks(runnable);
    }

    /**
     * The 1 ms post, together with run() posting itself again, makes the runnable poll
     * continuously on the main thread. It keeps going until stop() clears started and removes the
     * pending callback.
     */
    public void start(){
        // Set before posting so the first tick passes the started check.
        started = true;
        handler.postDelayed(runnable, 1);
    }

    // Atualiza a barra: 0-50% durante o download, 50-100% durante a extração
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started) {
                // Posted without start(), so a stop() from the unzip thread during this tick holds.
                handler.postDelayed(this, 1);
                float pd = 0;
                int porcentagem;
                if (progress < 50) {
                    txtbaixar.setText("Baixando REA");

                    File arquivo = new File(getFilesDir() + "/" + carta + ".zip");
                    if (arquivo.exists()) {
                        // Download share = bytes on disk × 50 / expected size. For example,
                        // 8,000,000 of 20,000,000 bytes gives pd = 20 and, with progress 0,
                        // porcentagem = 20.
                        pd = (float) (arquivo.length() * 50.0 / size);
                    }
                    porcentagem = (int) pd + (int) progress;
                } else {
                    // Placeholder only; when progress is 50 or more, the branch below always
                    // overwrites it.
                    porcentagem = 0;
                }

                if (progress >= 50) {
                    txtbaixar.setText("Instalando REA");

                    File extractDir = new File(getFilesDir() + "/" + carta);
                    if (extractDir.exists()) {
                        long filesize = folderSize(new File(getFilesDir() + "/" + carta));
                        // Extraction share = 50 × extracted bytes / zip bytes. For example,
                        // 30,000,000 extracted from a 20,000,000-byte zip gives pd = 75, so
                        // porcentagem = 125.
                        pd = 50.0f * ((float) filesize / tamanhoArquivoBaixado);
                    }
                    porcentagem = (int) pd + (int) progress;
                }
                // Uncompressed contents usually outgrow the zip, as in the 125 above, so the value
                // is clamped to the bar's 100 maximum.
                if (porcentagem >= 100) {
                    porcentagem = 100;
                }

                txtprogressBar.setText(String.valueOf(porcentagem) + "%");
                progressBarBaixar.setProgress(porcentagem);
            }
        }
    };
    /**
     * Gate between the two passes of baixar: false means the storage check runs, and true means
     * the download runs.
     */
    boolean liberaDownload = false;
    /**
     * Static and written on worker threads from the server's content length (−1 when unknown). It
     * is read for the space check, the progress ratio and the completeness test after the
     * download.
     */
    static long size;
    String strTamanhoArquivo = "0";
    long memoriaInternaDisponivel = 0;

    /**
     * Despite its name, directory is the full output file path. The length is read from one
     * connection and the bytes from a second one opened by url.openStream, then copied in 1 KB
     * chunks; IOExceptions reach the caller, and both streams close via try-with-resources.
     */
    public void DownloadFiles(String fileURL, String directory) throws IOException {
        try {
            // Installs a default socket factory built from a new context with null managers, which
            // use the platform defaults; failures here are only printed, and the download goes on.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

        URL url = new URL(fileURL);
        URLConnection urlconn = url.openConnection();
        long numBytes = urlconn.getContentLength();

        size = numBytes;

        try (InputStream in = url.openStream();
             FileOutputStream fos = new FileOutputStream(new File(directory))) {
            DataInputStream dataInputStream = new DataInputStream(in);

            int length;
            byte[] buffer = new byte[1024];

            // Stops early once the screen is finishing (Back, "Sim").
            while (!isFinishing() && (length = dataInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        }
    }

    public void baixar() {
        // Cancelled with Back while the space was being checked.
        if (isFinishing()) return;
        // A leftover zip is removed so that the progress ratio and the size test start from an
        // empty file.
        File arquivo = new File(getFilesDir() + "/" + carta + ".zip");
        if (arquivo.exists()) {
            arquivo.delete();
        }
        if (!liberaDownload) {
            // Verifica o espaço livre antes de liberar o download
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, null, new SecureRandom());
                        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                        String fileURL = "https://cartas.example/wp-content/uploads/2023/07/" + carta + ".zip";
                        URL url = new URL(fileURL);
                        URLConnection urlconn = url.openConnection();
                        // getContentLength returns an int and gives −1 when the server sends no
                        // length header.
                        long numBytes = urlconn.getContentLength();

                        size = numBytes;

                        String internalStoragePath = Environment.getDataDirectory().getPath();
                        StatFs internalStorageStats = new StatFs(internalStoragePath);
                        long blockSize = internalStorageStats.getBlockSizeLong();
                        long totalBlocks = internalStorageStats.getAvailableBlocksLong();
                        // Free bytes = block size × available blocks on the data partition, even
                        // though the variable is named totalBlocks.
                        memoriaInternaDisponivel = blockSize * totalBlocks;


                        // size / 1048576 is integer division, so megabytes are truncated before
                        // being doubled. For example, 157,286,400 bytes gives 150, shown as
                        // "300.00 MB"; 734,003,200 bytes gives 700 → 1400, which is shown as "1.37
                        // GB".
                        float tamanhoArquivo = (float) ((size / 1048576) * 2.0);
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " MB";
                        if (tamanhoArquivo >= 1000) {
                            tamanhoArquivo = (float) (tamanhoArquivo / 1024.0);
                            strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " GB";
                        }

                        BaixarREA.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Twice the zip size is required, room for the archive plus its
                                // unpacked contents. For example, a 200 MB zip with 350 MB free
                                // fails, and the Ok button closes the screen.
                                if (size * 2 >= memoriaInternaDisponivel) {
                                    liberaDownload = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarREA.this);
                                    builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo " + strTamanhoArquivo + " disponíveis na memória interna do seu dispositivo para poder baixar a carta.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            });
                                    //Creating dialog box
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    positiveButton.setLayoutParams(layoutParams);
                                    negativeButton.setLayoutParams(layoutParams);
                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                                    positiveButton.setBackgroundColor(Color.parseColor("#00353839"));
                                    negativeButton.setBackgroundColor(Color.parseColor("#00353839"));
                                    TextView textMessage = alert.findViewById(android.R.id.message);
                                    textMessage.setGravity(Gravity.CENTER);
                                    textMessage.setTextColor(Color.parseColor("#ffffff"));
                                    textMessage.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                                // Enough space: the second pass runs on the main thread, skips
                                // this check and starts the download.
                                if (size * 2 < memoriaInternaDisponivel) {
                                    liberaDownload = true;
                                    baixar();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Failures of the size check are rethrown unchecked on this worker thread,
                        // so no dialog is shown from this path.
                        throw new RuntimeException(e);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    } catch (KeyManagementException e) {
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }
        if (liberaDownload) {
            // Progress ticks start before the download thread so the bar follows the file as it
            // grows.
            start();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        DownloadFiles("https://cartas.example/wp-content/uploads/2023/07/" + carta + ".zip", getFilesDir() + "/" + carta + ".zip");
                    } catch (IOException e) {
                        // A dropped connection leaves no complete zip, so the check below shows
                        // the failure dialog.
                        new File(getFilesDir() + "/" + carta + ".zip").delete();
                    }
                        // Runs whether DownloadFiles returned normally or failed, so either
                        // outcome reaches the check below.
                        BaixarREA.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // After Back and "Sim" the screen is finishing, and neither unzip
                                // nor the failure dialog should follow.
                                if (isFinishing()) return;
                                File arquivo = new File(getFilesDir() + "/" + carta + ".zip");
                                // The zip counts as complete once its length reaches the expected
                                // size. With size −1 from a missing length header, any existing
                                // file passes.
                                if (arquivo.exists() && arquivo.length() >= size) {
                                    // Setting progress to 50 switches the runnable to the
                                    // extraction phase, and tamanhoArquivoBaixado is recorded
                                    // before the unzip thread reads the folder size against it.
                                    progress = 50.0;
                                    tamanhoArquivoBaixado = arquivo.length();

                                    // Extraction runs off the main thread so the runnable can keep
                                    // updating the bar.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            if (unzip(getFilesDir() + "/" + carta + ".zip", getFilesDir() + "/" + carta)) {
                                                stop();
                                                // The zip is removed once unpacked; a failed unzip
                                                // removes it too, below.
                                                new File(getFilesDir() + "/" + carta + ".zip").delete();
                                                try {
                                                    // The marker is a serialized List<String> holding
                                                    // "1", written inside the extracted folder.
                                                    // onBackPressed checks for this atual.txt file to
                                                    // decide whether the folder is a finished install
                                                    // worth keeping.
                                                    List<String> versao = new ArrayList<String>();
                                                    versao.add("1");
                                                    FileOutputStream fos = new FileOutputStream(new File(getFilesDir() + "/" + carta, carta+"atual.txt"));
                                                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                                                    oos.writeObject(versao);
                                                    oos.close();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // After a successful install, opens the map screen
                                                // and removes this one from the back stack.
                                                Intent intent = new Intent(BaixarREA.this, MapsActivity.class);
                                                startActivity(intent);
                                                finish();

                                            } else {
                                                stop();
                                                new File(getFilesDir() + "/" + carta + ".zip").delete();
                                                // The callback passed to avisar finishes the
                                                // activity once the message is dismissed.
                                                CaixaDeTexto.avisar(BaixarREA.this, Baixar.INSTALACAO_FALHOU, v -> finish());
                                            }
                                        }
                                    }).start();
                                } else {
                                    // Reached when the zip is missing or shorter than size, for
                                    // example after a dropped connection deleted it. The only
                                    // button is "Sair".
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BaixarREA.this);
                                    builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                            .setCancelable(false)
                                            .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    File arquivo = new File(getFilesDir() + "/" + carta + ".zip");
                                                    if (arquivo.exists()) {
                                                        arquivo.delete();
                                                    }
                                                    // Here the folder is kept when carta + ".txt"
                                                    // exists, and in that case the dialog just closes
                                                    // without finishing the screen; otherwise the folder
                                                    // is removed and the screen closes.
                                                    if (!new File(getFilesDir() + "/" + carta + "/" + carta+".txt").exists()) {
                                                        if (new File(getFilesDir() + "/" + carta).exists()) {
                                                            if (deleteDir(new File(getFilesDir() + "/" + carta))) {
                                                                finish();
                                                            }
                                                        } else {
                                                            finish();
                                                        }
                                                    }
                                                }
                                            });
                                    //Creating dialog box
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    alert.getWindow().setBackgroundDrawableResource(R.drawable.bordercolor);
                                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                    layoutParams.weight = 100;
                                    positiveButton.setLayoutParams(layoutParams);
                                    negativeButton.setLayoutParams(layoutParams);
                                    positiveButton.setTextColor(Color.parseColor("#00919E"));
                                    negativeButton.setTextColor(Color.parseColor("#00919E"));
                                    TextView textMessage = alert.findViewById(android.R.id.message);
                                    textMessage.setGravity(Gravity.CENTER);
                                    textMessage.setTextColor(Color.parseColor("#ffffff"));
                                    textMessage.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                            }
                        });
                }
            }).start();
        }
    }

}
