/*
 * Downloads a chart archive, checks that internal storage has room, unpacks it into the app's
 * files directory as the WAC, REA and REH folders, and then opens MapsActivity. onCreate fetches a
 * version string with ObterVersaoWAC, removes any old folders, and calls baixar. baixar runs
 * twice: the first pass measures the content length and free space on a worker thread, and the
 * second pass (liberaDownload true) starts the progress poller and the download thread. A finished
 * download is unpacked on a further thread. The poller shares the fields progress, size and
 * tamanhoArquivoBaixado with those threads and turns them, with the sizes on disk, into a 0–100
 * bar: 0–50 for the download and 50–100 for the install. Back and the failure dialogs remove the
 * zip and folders and finish; isFinishing is what stops the download loop and skips the
 * post-download step.
 */
package pelvirix.com.wacbras;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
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
import androidx.core.app.ActivityCompat;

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

public class Baixar extends AppCompatActivity {
    /** Shown by the chart download screens when the downloaded archive does not unpack. */
    static final String INSTALACAO_FALHOU = "Não foi possível instalar as cartas.\n\nO arquivo baixado está danificado ou falta espaço na memória interna.";
    TextView txtbaixar;
    static ProgressBar progressBarBaixar;
    static TextView txtprogressBar;
    /**
     * Base name of the downloaded zip inside getFilesDir() and prefix of the WAC version file
     * written after unpacking.
     */
    String carta = "WAC-REA-REH";
    /**
     * Percent offset added by the poller: 0 while downloading, set to 50 once the zip is complete;
     * onBackPressed asks before leaving while it is below 100.
     */
    double  progress = 0.0;
    /**
     * Length of the finished zip, used by the poller as the install-phase denominator; it is set
     * on the main thread together with progress = 50, so the install branch never reads it before
     * it is set.
     */
    long tamanhoArquivoBaixado = 0;
    /**
     * Replaced by the parsed server response before any download starts, then written into the WAC
     * version file after unpacking.
     */
    int versaoCarta = 6;
    /**
     * Volatile because stop() is called from the unzip worker thread while the runnable reads the
     * flag on the main thread.
     */
    private volatile boolean started = false;

    /**
     * Created while the activity is constructed on the main thread, so every poller tick runs
     * there and may touch views.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baixar);
        progressBarBaixar = findViewById(R.id.progressBarBaixar);
        txtprogressBar = findViewById(R.id.txtPorcentagem);
        txtbaixar = findViewById(R.id.textView5);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Request code 200; the answer is not awaited, and the version request below starts at
        // once.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, 200);

        // onPostExecute runs on the main thread. Each old folder is deleted only if it exists,
        // because deleteDir on a missing path returns false. baixar is reached only when every
        // existing folder was removed; a failed delete leaves the screen idle with no download.
        ObterVersaoWAC obterVersaoWAC = (ObterVersaoWAC) new ObterVersaoWAC() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(s != null){
                    versaoCarta = Integer.parseInt(s);
                    if(new File(getFilesDir()+"/WAC").exists()){
                        if(Baixar.deleteDir(new File(getFilesDir()+"/WAC"))){
                            if(new File(getFilesDir()+"/REA").exists()){
                                if(Baixar.deleteDir(new File(getFilesDir()+"/REA"))){
                                    if(new File(getFilesDir()+"/REH").exists()){
                                        if(Baixar.deleteDir(new File(getFilesDir()+"/REH"))){
                                            baixar();
                                        }
                                    }else
                                        baixar();
                                }
                            }else
                                baixar();
                        }
                    }else
                        baixar();
                }
                // Null comes from a non-200 status or any exception in doInBackground; OK returns
                // to MapsActivity and closes this screen.
                if(s == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Baixar.this);
                    builder.setMessage("Não foi possível baixar as cartas, verifique sua conexão com a internet.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Baixar.this, MapsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    // The dialog must be shown before getWindow and getButton return the views
                    // that are restyled here.
                    Window window = alert.getWindow();
                    window.setBackgroundDrawableResource(R.drawable.bordercolor);
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    positiveButtonLL.weight = 10;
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
            }
        }.execute();

    }


    /**
     * Each entry's first path segment is dropped, so "X/WAC/a.png" becomes Dir/WAC/a.png; a name
     * without "/" keeps its whole name because indexOf gives -1 and the substring starts at 0.
     * Returns true after the last entry and false on any IOException, leaving files already
     * written in place.
     */
    public Boolean unzip(String arquivo, String Dir) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(arquivo)));
            byte[] buffer = new byte[1024 * 8];
            // The canonical form resolves ".." and links, so the prefix test below compares real
            // paths.
            String canonicalDir = new File(Dir).getCanonicalPath();
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // drop the top-level folder of the entry name
                String name = ze.getName();
                File unzipFile = new File(Dir, name.substring(name.indexOf("/") + 1));
                String canonicalFile = unzipFile.getCanonicalPath();
                // Rejects any entry that resolves outside Dir, such as "X/../../other". The
                // top-level folder entry "X/" maps to Dir itself and passes the equals test.
                if (!canonicalFile.equals(canonicalDir)
                        && !canonicalFile.startsWith(canonicalDir + File.separator)) {
                    throw new IOException("Invalid entry: " + name);
                }
                // Parent folders are created even for file entries whose directory entry is absent
                // or comes later in the archive.
                File parentDir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();
                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: " + parentDir.getAbsolutePath());
                }
                if (ze.isDirectory())
                    continue;

                // unzip the files
                FileOutputStream out = new FileOutputStream(unzipFile);
                // The inner finally closes each output file even when reading the entry fails,
                // before the IOException reaches the outer catch and turns into false.
                try {
                    int read;
                    while( (read = zin.read(buffer)) != -1 )
                        out.write(buffer, 0, read);
                }
                finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            // A failure on close is ignored, so it cannot change the value already being returned.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Depth-first: children are deleted before their folder, and deletion stops at the first
     * failure, returning false with the rest left on disk. A plain file is simply deleted. A path
     * that does not exist makes delete return false, which is why callers test exists first.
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

        // The directory is now empty so delete it
        return dir.delete();
    }

    @Override
    public void onBackPressed() {
        // While progress is below 100, Back asks for confirmation instead of leaving.
        if(progress < 100){
            AlertDialog.Builder builder = new AlertDialog.Builder(Baixar.this);
            builder.setMessage("Deseja sair e cancelar o download ?")
                    .setCancelable(false)
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        // "Não" only dismisses the dialog; the download and the poller continue.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        // "Sim" removes the partial zip and the three folders in the same
                        // exists-then-delete chain as onCreate, and finishes only if each existing
                        // one was deleted. Finishing is the signal that the download loop and the
                        // post-download callback check.
                        public void onClick(final DialogInterface dialog, int id) {
                            File file = new File(getFilesDir() + "/" + carta + ".zip");
                            if (file.exists()){
                                file.delete();
                            }
                            if(new File(getFilesDir()+"/WAC").exists()){
                                if(Baixar.deleteDir(new File(getFilesDir()+"/WAC"))){
                                    if(new File(getFilesDir()+"/REA").exists()){
                                        if(Baixar.deleteDir(new File(getFilesDir()+"/REA"))){
                                            if(new File(getFilesDir()+"/REH").exists()){
                                                if(Baixar.deleteDir(new File(getFilesDir()+"/REH"))){
                                                    finish();
                                                }
                                            }else
                                                finish();
                                        }
                                    }else
                                        finish();
                                }
                            }else
                                finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            Window window = alert.getWindow();
            window.setBackgroundDrawableResource(R.drawable.bordercolor);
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
        }else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes pending poller ticks so that none runs after the screen is destroyed.
        stop();
        super.onDestroy();
    }

    /**
     * Sums file lengths recursively, so an empty folder gives 0. The directory must exist and be
     * listable, because listFiles returns null otherwise; callers test exists first.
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
     * A tick already dequeued still checks started before doing anything, so clearing the flag
     * covers the case removeCallbacks misses.
     */
    public void stop(){
        started = false;
        handler.removeCallbacks(runnable);
    }
    /**
     * The first tick runs after 5 ms; later ticks repost themselves from inside the runnable.
     */
    public void start(){
        started = true;
        handler.postDelayed(runnable, 5);
    }

    /**
     * One connection is used only for the length header, and the body is read through a second
     * request made by openStream. The length goes into the static size field read by the poller.
     * Reading ends when read returns 0 or -1, or once the screen is finishing (Back, "Sim").
     */
    public void DownloadFiles(String downloadUrl, String fileName) throws IOException {
        URL url = new URL(downloadUrl);
        URLConnection connection = url.openConnection();
        // getContentLengthLong returns -1 when the server sends no length, and that value ends up
        // in the shared size field.
        size = connection.getContentLengthLong();
        try (InputStream responseStream = url.openStream();
             FileOutputStream fos = new FileOutputStream(new File(fileName))) {
            DataInputStream stream = new DataInputStream(responseStream);
            // The file grows in 1 KB writes, and its on-disk length is what the poller reads as
            // download progress.
            byte[] buffer = new byte[1024];
            int bytesRead = 0;

            while (!isFinishing() && (bytesRead = stream.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started) {
                // Posted without start(), so a stop() from the unzip thread during this tick holds.
                handler.postDelayed(this, 5);
                    // Download phase: zip bytes are scaled to 0–50 against size, plus the 0
                    // offset. For example, 80 MB written of 200 MB gives 80 × 50 / 200 = 20%.
                    int porcentodisplay = 0;
                    if(progress < 50){
                        txtbaixar.setText("Baixando WAC, REA e REH");
                        File file = new File(getFilesDir() + "/" +  carta +".zip");
                        if(file.exists()){
                            porcentodisplay = (int) (float) (file.length() * 50.0 / size);
                        }
                        porcentodisplay += (int)progress;
                    }
                    // Install phase: bytes unpacked so far over the zip length, scaled to 50, plus
                    // the 50 offset. For example, 100 MB unpacked from a 200 MB zip gives 25 + 50
                    // = 75%.
                    if(progress >= 50){
                        txtbaixar.setText("Instalando WAC, REA e REH");
                        float tamanhoinstalado = 0;
                        if(new File( getFilesDir()+"/WAC").exists())
                            tamanhoinstalado += folderSize(new File( getFilesDir()+"/WAC"));
                        if(new File( getFilesDir()+"/REA").exists())
                            tamanhoinstalado += folderSize(new File( getFilesDir()+"/REA"));
                        if(new File( getFilesDir()+"/REH").exists())
                            tamanhoinstalado += folderSize(new File( getFilesDir()+"/REH"));
                        porcentodisplay = (int) (tamanhoinstalado/ tamanhoArquivoBaixado * 50f)  + (int)progress;
                    }
                    // Unpacked data can be larger than the compressed zip, so the install sum can
                    // pass 100 and is capped here.
                    if(porcentodisplay >= 100){
                        porcentodisplay = 100;
                    }
                    progressBarBaixar.setProgress(porcentodisplay);
                    String txtporcentagem = String.valueOf(porcentodisplay);
                    txtprogressBar.setText(txtporcentagem + "%");
            }
        }
    };
    /**
     * Selects the branch of baixar: false runs the space check, true runs the download. It is set
     * to true only after enough free space is found.
     */
    boolean liberaDownload = false;
    /**
     * Static field written by worker threads (the space check and DownloadFiles) and read on the
     * main thread by the poller and the completeness test.
     */
    static long size;
    /**
     * Human-readable required space, shown in the not-enough-space dialog.
     */
    String strTamanhoArquivo = "0";
    /**
     * Free bytes on the data partition, taken from StatFs.
     */
    long memoriaInternaDisponivel = 0;

    /**
     * Called first with liberaDownload false to check space; the check re-enters it on the main
     * thread with the flag true to start the real download.
     */
    public void baixar() {
        // Cancelled with Back while the version or the space was being checked.
        if (isFinishing()) return;
        // A zip left by an earlier attempt is removed so its length cannot count as progress or
        // pass the completeness test.
        File file = new File(getFilesDir()+"/"+carta+".zip");
        if(file.exists()){
            file.delete();
        }
        if(liberaDownload == false){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://cartas.example/wp-content/uploads/2023/07/WAC-REA-REH.zip");
                        // This connection is used only to read the length; the body is not read
                        // here.
                        URLConnection connection = url.openConnection();
                        size = connection.getContentLengthLong();
                        // Environment.getDataDirectory is the partition that holds getFilesDir(),
                        // so its free space is what the zip and the unpacked folders consume.
                        File internalStorageDir = Environment.getDataDirectory();
                        StatFs statFs = new StatFs(internalStorageDir.getPath());
                        long blockSize = statFs.getBlockSizeLong();
                        long availableBlocks = statFs.getAvailableBlocksLong();
                        memoriaInternaDisponivel = blockSize * availableBlocks;
                        // size/1024/1024 is long division, so only whole megabytes are kept before
                        // doubling. For example, 157,286,400 bytes gives 150, shown as "300.00
                        // MB"; a 500 KB file gives 0 and shows "0.00 MB".
                        float tamanhoEmByte = (float)(size/ 1024 / 1024 * 2.0);
                        strTamanhoArquivo = String.format(Locale.US,"%.2f", tamanhoEmByte) + " MB";
                        // From 1000 MB upward the text switches to GB, so 1200 becomes 1200 / 1024
                        // ≈ "1.17 GB".
                        if(tamanhoEmByte >= 1000){
                            strTamanhoArquivo = String.format(Locale.US,"%.2f",(float) (tamanhoEmByte / 1024.0)) + " GB";
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Twice the zip size must be free. That leaves room for the zip and
                                // its unpacked contents at the same time.
                                if((size * 2 >= memoriaInternaDisponivel)){
                                    liberaDownload = false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Baixar.this);
                                    builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo "+ strTamanhoArquivo +" disponíveis na memória interna do seu dispositivo para poder baixar as cartas.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                    Window window = alert.getWindow();
                                    window.setBackgroundDrawableResource(R.drawable.bordercolor);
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
                                // With enough room the flag flips and baixar re-enters, now taking
                                // the download branch; the space check is not repeated, because
                                // liberaDownload stays true.
                                if(size * 2 < memoriaInternaDisponivel){
                                    liberaDownload = true;
                                    baixar();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // An IOException from the length request is rethrown unchecked on this
                        // worker thread, so neither the dialog nor the second call happens.
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }
        if(liberaDownload == true){
            // The poller starts before the download thread, so the bar follows the zip from its
            // first written bytes.
            start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadFiles("https://cartas.example/wp-content/uploads/2023/07/WAC-REA-REH.zip",
                                getFilesDir()+"/"+carta+".zip");
                    } catch (IOException e) {
                        // A dropped connection leaves no complete zip, so the check below shows
                        // the failure dialog.
                        new File(getFilesDir() + "/" + carta + ".zip").delete();
                    }
                        // Runs whether the download finished, failed, or was cut short by
                        // finishing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After Back or "Sim", the zip and folders have already been
                                // deleted and finish() called, so nothing more may start.
                                if (isFinishing()) return;
                                File file = new File(getFilesDir() + "/" + carta + ".zip");
                                // Complete means at least the advertised length. When size is -1
                                // because no length header was sent, any existing file passes.
                                if(file.exists() && file.length() >= size){
                                    // Setting progress to 50 moves the poller into the install
                                    // phase, which measures against the zip length recorded next.
                                    progress = 50.0;
                                    tamanhoArquivoBaixado = file.length();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //UNZIP
                                            if(unzip(getFilesDir()+"/"+carta+".zip", getFilesDir()+"")){
                                                // Stops the poller before the screen leaves; it is
                                                // called from this worker thread, which is why
                                                // started is volatile.
                                                stop();
                                                new File(getFilesDir() + "/" + carta +".zip").delete();
                                                try {
                                                    List<String> versao = new ArrayList<String>();
                                                    versao.add(String.valueOf(versaoCarta));
                                                    // The version is stored as a serialized one-element
                                                    // List<String> in WAC/<carta>atual.txt. This needs
                                                    // the WAC folder from the archive; without it, the
                                                    // FileNotFoundException is printed and the flow goes
                                                    // on.
                                                    FileOutputStream arquivo = new FileOutputStream(new File(getFilesDir()+"/WAC", carta+"atual"+".txt"));
                                                    ObjectOutputStream saida = new ObjectOutputStream(arquivo);

                                                    saida.writeObject(versao);
                                                    saida.close();
                                                    List<String> versaoREA = new ArrayList<String>();
                                                    // The REA version file is written with the fixed
                                                    // value "1".
                                                    versaoREA.add("1");
                                                    FileOutputStream arquivoREA = new FileOutputStream(new File(getFilesDir()+"/REA", "REAatual"+".txt"));
                                                    ObjectOutputStream saidaREA = new ObjectOutputStream(arquivoREA);

                                                    saidaREA.writeObject(versaoREA);
                                                    saidaREA.close();

                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                SharedPreferences pref = getSharedPreferences("label", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                // Armazenar
                                                editor.putInt("cartaSelecionada", 3);
                                                // commit writes synchronously, which is acceptable
                                                // here because this runs on a worker thread, before
                                                // MapsActivity opens.
                                                editor.commit();

                                                Intent intent = new Intent(Baixar.this, MapsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                // On a failed unpack the poller stops and the zip is
                                                // removed, while folders that were partly unpacked
                                                // stay in place. INSTALACAO_FALHOU is shown through
                                                // CaixaDeTexto.avisar, whose callback finishes the
                                                // screen.
                                                stop();
                                                new File(getFilesDir() + "/" + carta + ".zip").delete();
                                                CaixaDeTexto.avisar(Baixar.this, INSTALACAO_FALHOU, v -> finish());
                                            }
                                        }
                                    }).start();
                                }else{
                                    // A missing or short zip reaches this dialog. Its only button,
                                    // "Sair", set as the negative one, cleans up like "Sim" in
                                    // onBackPressed.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Baixar.this);
                                    builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                            .setCancelable(false)
                                            .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    File file = new File(getFilesDir() + "/" + carta + ".zip");
                                                    if (file.exists()){
                                                        file.delete();
                                                    }
                                                    if(new File(getFilesDir()+"/WAC").exists()){
                                                        if(Baixar.deleteDir(new File(getFilesDir()+"/WAC"))){
                                                            if(new File(getFilesDir()+"/REA").exists()){
                                                                if(Baixar.deleteDir(new File(getFilesDir()+"/REA"))){
                                                                    if(new File(getFilesDir()+"/REH").exists()){
                                                                        if(Baixar.deleteDir(new File(getFilesDir()+"/REH"))){
                                                                            finish();
                                                                        }
                                                                    }else
                                                                        finish();
                                                                }
                                                            }else
                                                                finish();
                                                        }
                                                    }else
                                                        finish();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                    Window window = alert.getWindow();
                                    window.setBackgroundDrawableResource(R.drawable.bordercolor);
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
            }).start();
        }

    }

    /**
     * Sends a GET to the version endpoint and returns the response body on HTTP 200. Any other
     * status or any exception gives null, which onCreate treats as a connection failure.
     */
    public class ObterVersaoWAC extends AsyncTask<Void, Void, String> {
        /**
         * cancel(true) is issued only while the task is RUNNING and interrupts the worker;
         * doInBackground checks isCancelled only before the request.
         */
        public void cancelTask()
        {
            if ( getStatus() == AsyncTask.Status.RUNNING )
                cancel(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Verificar se a tarefa foi cancelada antes de executá-la
            if (isCancelled()) {
                return null;
            }
            // Executar sua tarefa em segundo plano
            try {
                URL link = new URL("https://cartas.example/wp-json/api/YOUR_API_KEY/versao-wac-rea-reh");
                HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                connection.setRequestMethod("GET");

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    // Lines are joined without separators, so a body of "7\n" becomes "7", which
                    // onCreate can pass to Integer.parseInt.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    // Processar a resposta da requisição
                    return response.toString();
                }
            } catch (Exception e) {
            }return null;
        }

        /**
         * Adds nothing to the base behaviour; the anonymous subclass in onCreate supplies the
         * handling of the result.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
