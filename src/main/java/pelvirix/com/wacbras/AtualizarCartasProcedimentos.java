/*
 * Replaces the stored zip content for every code in listaICAOCartas. Old copies are wiped first,
 * then the code checks that the summed download size plus 20% fits in internal storage. It
 * downloads a shared dados.zip and one zip per code, then unzips each into files/cartas/<code>.
 * The work is split across a size-check thread, a download thread and an unzip thread, and results
 * are handed back to the main looper through handler1 and handler2. A full-screen dialog shows a
 * percentage that a repeating Runnable computes from folder sizes on disk, and a local broadcast
 * is sent once every zip has been processed.
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each instance performs one update run, and that run starts from the constructor, so creating the
 * object is enough to begin.
 */
public class AtualizarCartasProcedimentos {

    Context context;
    /**
     * Replaced by the constructor's argument; the codes drive every per-code URL and path
     * (downloads/<code>.zip, cartas/<code>).
     */
    ArrayList<String> listaICAOCartas = new ArrayList<>();
    /**
     * Code currently being fetched; written only by the download thread.
     */
    String carta = "";
    /**
     * Phase marker rather than a running value: 0 while downloading, 50 once every file is
     * fetched. The ticker adds the current phase's share to it.
     */
    double progress = 0;
    /**
     * Static, so it is shared by all instances and the constructor resets it; it holds the content
     * length from the latest lookup or download.
     */
    static long size = 0;
    /**
     * Sum of the per-code zips' content lengths, excluding dados.zip; it is both the space-check
     * basis and the denominator of the download half of the bar.
     */
    static long sizeTotal = 0;
    AlertDialog alertDialogBaixando;
    TextView txtBaixandoCartaProcedimento;
    TextView txtPorcentagem;
    ProgressBar progressBarBaixar;
    /**
     * Gate between the two passes of baixar(): false makes it measure sizes, true makes it
     * download.
     */
    boolean liberaDownload = false;
    String strTamanhoArquivo = "0";
    /**
     * Free bytes on the data partition, filled by the size-check thread.
     */
    long memoriaInternaDisponivel = 0;
    /**
     * Bytes found in downloads once fetching ends; denominator of the unzip half of the bar.
     */
    long tamanhoArquivoBaixado = 0;
    int totalProgresso = 0;
    /**
     * Set by the cancel button and polled by the download loop.
     */
    Boolean cancelarDownload = false;
    /**
     * Display estimate in MB with a 20% margin, converted to GB for large totals; used only in the
     * out-of-space message.
     */
    float tamanhoArquivo = 0;

    /**
     * Resets every field, shows a non-cancelable full-screen dialog and calls baixar() directly.
     * The no-argument Handler field binds to the constructing thread's looper, so this must run on
     * a thread that has a looper and can show dialogs.
     */
    public AtualizarCartasProcedimentos(ArrayList<String> listaICAOCartas, Context context) {
        super();
        this.context = context;
        this.listaICAOCartas = listaICAOCartas;
        carta = "";
        progress = 0;
        // Because size and sizeTotal are static, a leftover sum from an earlier instance would
        // skew both the space check and the percentage.
        size = 0;
        sizeTotal = 0;
        liberaDownload = false;
        strTamanhoArquivo = "0";
        memoriaInternaDisponivel = 0;
        tamanhoArquivoBaixado = 0;
        totalProgresso = 0;
        cancelarDownload = false;
        tamanhoArquivo = 0;

        stop();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.FullScreenDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_baixando_cartas_procedimentos, null);
        // The back key cannot dismiss the dialog; only the cancel button or code closes it.
        alertDialogBuilder.setCancelable(false);
        txtBaixandoCartaProcedimento = view.findViewById(R.id.txtBaixandoCartaProcedimento);
        txtBaixandoCartaProcedimento.setText("Atualizando cartas");
        txtPorcentagem = view.findViewById(R.id.txtPorcentagem);
        progressBarBaixar = view.findViewById(R.id.progressBarBaixar);
        Button btnCancelarDownloadCartasProcedimentos = view.findViewById(R.id.btnCancelarDownloadCartasProcedimentos);
        btnCancelarDownloadCartasProcedimentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once set, the download loop ends within one chunk, and the second pass of
                // baixar() will not start downloading.
                cancelarDownload = true;
                stop();
                alertDialogBaixando.cancel();
            }
        });
        alertDialogBuilder.setView(view);
        alertDialogBaixando = alertDialogBuilder.create();
        alertDialogBaixando.show();

        baixar();
    }

    /**
     * Extracts every entry of zipFile under location and returns true. Any IOException from
     * opening, reading, writing or the path check makes it return false. Entries written before a
     * failure stay on disk.
     */
    public Boolean unzip(String zipFile, String location) {
        // Shadows the static size field, so extraction leaves the download length untouched.
        int size;
        int BUFFER_SIZE = 8192;

        try  {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location;
                    String zipEntryName = ze.getName();
                    // drop the top-level folder of the archive
                    zipEntryName = zipEntryName.substring(zipEntryName.indexOf("/") + 1);
                    // After the strip, 'SBGR/a/b.pdf' becomes 'a/b.pdf', and the top-level entry
                    // 'SBGR/' becomes '', which resolves to location itself. A name without '/' is
                    // kept whole, since indexOf returns -1 and substring(0) is the full name.
                    File unzipFile = new File(path, zipEntryName);
                    String canonicalBase = new File(path).getCanonicalPath();
                    String canonicalTarget = unzipFile.getCanonicalPath();
                    // Rejects an entry whose canonical path is neither the base nor inside it,
                    // such as '../x'. Appending the separator stops a sibling like 'cartas/SBGR2'
                    // from passing a 'cartas/SBGR' prefix test.
                    if (!canonicalTarget.equals(canonicalBase)
                            && !canonicalTarget.startsWith(canonicalBase + File.separator)) {
                        throw new IOException("Entry is outside of the target dir: " + ze.getName());
                    }
                    // A directory entry needs itself created; a file entry needs its parent,
                    // because an archive need not list folders before their files.
                    File parentDir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();
                    if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                        throw new FileNotFoundException("Invalid path: " + parentDir.getAbsolutePath());
                    }
                    if(ze.isDirectory()) {
                        continue;
                    }
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        byte[] buffer  = new byte[BUFFER_SIZE];
                        // zin.read returns only the current entry's bytes and -1 at that entry's
                        // end, so this loop copies exactly one entry.
                        while ((size = zin.read(buffer)) != -1) {
                            fout.write(buffer,0,size);
                        }
                    } finally {
                        fout.close();
                    }
                }
            } finally {
                try {
                    // Close failures are swallowed so they cannot turn a completed extraction into
                    // false.
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Deletes a file or directory tree depth first, since File.delete removes only empty folders.
     * It returns false as soon as one child fails, leaving the rest in place; for a path that does
     * not exist, delete() returns false.
     */
    public static boolean deleteDir(File dir) {
        if(dir.isDirectory()) {
            String[] children = dir.list();
            for(int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));

                if(!success) {
                    return false;
                }
            }

        }
        return dir.delete();
    }

    /**
     * Sums file lengths recursively through subfolders. The ticker checks that the folder exists
     * before calling this.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for(File file : directory.listFiles()) {
            if(file.isFile()) {
                length += file.length();
            } else{
                length += folderSize(file);
            }
        }
        return length;
    }

    /**
     * Written by start() and stop(), which run on more than one thread (the unzip thread calls
     * stop()), and read by the ticker on the handler's looper.
     */
    private volatile boolean started = false;
    private Handler handler = new Handler();
    // First half of the bar follows the downloads, second half the unzipping
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick rereads folder sizes from disk, so the bar reflects bytes actually written
            // rather than counters kept by the worker threads.
            if (started) {
                // Re-posts itself each tick, so the bar keeps refreshing until stop() clears
                // started; without start(), so a stop() from the unzip thread during this tick
                // holds.
                handler.postDelayed(this, 1);

                // Download half: bytes in downloads over sizeTotal, scaled to 50. For example, 100
                // MB fetched of 200 MB gives 25, and since progress is 0 the bar shows 25%.
                // dados.zip is outside downloads and is not counted.
                if (progress < 50) {
                    txtBaixandoCartaProcedimento.setText("Atualizando cartas");
                    float progressUnzip = 0;
                    File file = new File(context.getFilesDir() + "/downloads");
                    if(file.exists()) {
                        // With sizeTotal 0 this double division yields NaN or Infinity, which the
                        // int cast turns into 0 or Integer.MAX_VALUE; the latter is capped to 100
                        // below.
                        progressUnzip = (float) ((float) folderSize(file) * 50.0 / sizeTotal);
                    }

                    totalProgresso = (int) progressUnzip + (int) progress;
                }

                // Unzip half: bytes in cartas over tamanhoArquivoBaixado, scaled to 50, plus 50.
                // For example, 40 MB extracted of 80 MB downloaded gives 25 + 50 = 75. cartas also
                // holds folders of codes outside this run, and they count too.
                if (progress >= 50) {
                    txtBaixandoCartaProcedimento.setText("Atualizando cartas");
                    float progressUnzip = 0;
                    File file = new File(context.getFilesDir()+"/cartas");
                    if(file.exists()) {
                        progressUnzip = (float) ((float) folderSize(new File(context.getFilesDir()+"/cartas")) / (float) tamanhoArquivoBaixado * 50f);
                    }

                    totalProgresso = (int) progressUnzip + (int) progress;
                }

                // Extracted bytes can exceed the zipped bytes, which would push the value past
                // 100, so it is capped.
                if (totalProgresso >= 100) {
                    totalProgresso = 100;
                }

                txtPorcentagem.setText(String.valueOf(totalProgresso) + "%");
                progressBarBaixar.setProgress(totalProgresso);
            }
        }
    };

    /**
     * removeCallbacks drops a queued tick, and started = false keeps a tick already running from
     * queuing another.
     */
    public void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    public void start() {
        started = true;
        handler.postDelayed(runnable, 1);
    }

    /**
     * Streams fileUrl into the file at the path given as directory, overwriting it.
     * getContentLength connects once to store the length in the static size field, and openStream
     * makes a second request for the body. On cancel it returns without an exception and leaves a
     * partial file; later calls in the same run still open the URL and create an empty file.
     */
    public void DownloadFiles(String fileUrl, String directory) throws IOException {
        URL url = new URL(fileUrl);
        URLConnection conn = url.openConnection();
        size = conn.getContentLength();

//InputStream is for reading downloading contents from a URL
        try (InputStream is = url.openStream();
             FileOutputStream fos = new FileOutputStream(new File
                (directory))) {
            DataInputStream dis = new DataInputStream(is);
            byte[] buffer = new byte[1024];
            int length;
            // The flag is checked before every 1 KB read. read returns -1 at end of stream, which
            // exits the loop through the else branch.
            while (cancelarDownload == false) {
                if ((length = dis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns the name of every entry in the folder, files and subfolders alike, with a trailing
     * '.pdf' removed. For example, 'SBGR_ILS.pdf' gives 'SBGR_ILS', while 'x.pdf.bak' stays whole
     * because the pattern is anchored at the end.
     */
    public ArrayList<String> visualizarArquivosPasta(String path) throws IOException {
        File directory = new File(path);
        File[] files = directory.listFiles();
        ArrayList<String> nomeArquivos = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            fileName = fileName.replaceAll("\\.pdf$", "");
            nomeArquivos.add(fileName);
        }
        return nomeArquivos;
    }

    /**
     * Keeps full names that contain '.pdf' anywhere, so both 'a.pdf' and 'a.pdf.bak' pass and
     * nothing is stripped.
     */
    public ArrayList<String> visualizarArquivosPdf(String path) throws IOException {
        File directory = new File(path);
        File[] files = directory.listFiles();
        ArrayList<String> nomeArquivos = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            if(fileName.contains(".pdf")) {
                nomeArquivos.add(fileName);
            }
        }

        return nomeArquivos;
    }

    /**
     * Runs twice per instance. The first call wipes old data, measures sizes on a worker thread
     * and, if space allows, sets liberaDownload and calls itself again on the main looper. The
     * second call repeats the wipe, then starts the ticker and the download thread.
     */
    public void baixar() {
        File fileDownloads = new File(context.getFilesDir() + "/downloads");
        // Leftover zips from an earlier run are removed so that folderSize(downloads) measures
        // only this run's bytes.
        if(fileDownloads.exists()) {
            deleteDir(fileDownloads);
        }
        if(!fileDownloads.exists()) {
            fileDownloads.mkdirs();
        }
        // Only the folders of the listed codes are removed, and other folders in cartas stay. The
        // old copy is gone before the new one arrives, so a failed run leaves that code with
        // nothing stored.
        for (int i = 0; i < listaICAOCartas.size(); i++) {
            File pastaCarta = new File(context.getFilesDir() + "/cartas/" + listaICAOCartas.get(i));
            if (pastaCarta.exists()) {
                deleteDir(pastaCarta);
            }
        }

        if(liberaDownload == false) {
            Thread threadTamanhoArquivo = new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0; i < listaICAOCartas.size(); i++) {
                        try {
                            URL url = new URL("https://downloads.example/wp-content/uploads/cartas-procedimentos/" + listaICAOCartas.get(i) + ".zip");
                            URLConnection conn = url.openConnection();
                            // Each lookup connects just to read the Content-Length header;
                            // getContentLength returns -1 when the server sends none.
                            size = conn.getContentLength();
                            sizeTotal = sizeTotal + conn.getContentLength();
                            // size / 1048576 is long division, so each file counts in whole MB,
                            // truncated, times 1.2. For example, 3,500,000 bytes gives 3 × 1.2 =
                            // 3.6 MB.
                            tamanhoArquivo = (tamanhoArquivo + (size / 1048576) * 1.2f);
                        } catch (IOException e) {
                            // A failed lookup ends this thread with an unchecked exception before
                            // the space check is posted.
                            throw new RuntimeException(e);
                        }
                    }

                    File path = Environment.getDataDirectory();
                    StatFs stat = new StatFs(path.getPath());
                    long blockSize = stat.getBlockSizeLong();
                    long availableBlocks = stat.getAvailableBlocksLong();
                    memoriaInternaDisponivel = blockSize * availableBlocks;
                    strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " MB";
                    // Switches to GB from 1000 MB up, dividing by 1024, so 1200 MB shows as '1.17
                    // GB'.
                    if (tamanhoArquivo >= 1000) {
                        tamanhoArquivo = (float) (tamanhoArquivo / 1024.0);
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", tamanhoArquivo) + " GB";
                    }

                    // Posted to the main looper because both branches touch dialogs and the second
                    // re-enters baixar().
                    handler1.post(new Runnable() {
                        @Override
                        public void run() {
                            // Requires 20% headroom over the raw byte total, so 500 MB of zips
                            // needs more than 600 MB free. The two ifs are exact complements, so
                            // exactly one runs.
                            if (sizeTotal * 1.2f >= memoriaInternaDisponivel) {
                                liberaDownload = false;
                                alertDialogBaixando.cancel();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo " + strTamanhoArquivo + " disponíveis na memória interna do seu dispositivo para poder baixar a carta.")
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_color_azul);
                                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                // Both buttons receive the same LayoutParams object with weight
                                // 100.
                                LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                positiveButtonLL.weight = 100;
                                positiveButton.setLayoutParams(positiveButtonLL);
                                neutralButton.setLayoutParams(positiveButtonLL);
                                positiveButton.setTextColor(Color.parseColor("#02C7FC"));
                                neutralButton.setTextColor(Color.parseColor("#02C7FC"));
                                positiveButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                neutralButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                positiveButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                neutralButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                TextView textView = alertDialog.findViewById(android.R.id.message);
                                textView.setGravity(Gravity.CENTER);
                                textView.setTextColor(Color.BLACK);
                            }
                            // Second pass: re-enters baixar() on the main thread, which now skips
                            // measuring and, unless cancelled, starts downloading.
                            if (sizeTotal * 1.2f < memoriaInternaDisponivel) {
                                liberaDownload = true;
                                baixar();
                            }
                        }
                    });
                }
            });
            threadTamanhoArquivo.start();
        }

        // Downloads run on a worker thread. All dialog work is posted back through handler2.
        // Cancelled while the sizes and the space were being checked: nothing to download.
        if(liberaDownload == true && !cancelarDownload) {
            // The ticker starts before the thread, so the bar tracks bytes from the first chunk.
            start();
            Thread threadBaixar = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // dados.zip goes to the files root outside downloads, so it counts toward
                        // neither sizeTotal nor the bar.
                        DownloadFiles("https://downloads.example/wp-content/uploads/dados.zip", context.getFilesDir() + "/dados.zip");
                        for (int i = 0; i < listaICAOCartas.size(); i++) {
                            carta = listaICAOCartas.get(i);
                            DownloadFiles("https://downloads.example/wp-content/uploads/cartas-procedimentos/" + carta + ".zip", context.getFilesDir() + "/downloads/" + carta + ".zip");
                        }
                        // Switches the ticker to the unzip half before the main-thread check below
                        // runs.
                        progress = 50;

                        handler2.post(new Runnable() {
                            @Override
                            public void run() {
                                // The check relies on bytes measured on disk: a cancelled or short
                                // download leaves fewer bytes than sizeTotal and takes the failure
                                // branch.
                                tamanhoArquivoBaixado = folderSize(new File(context.getFilesDir()+"/downloads"));
                                if(tamanhoArquivoBaixado >= sizeTotal) {
                                    progress = 50;
                                    // Unzips off the main thread, one code after another.
                                    Thread descompactar = new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            for (int i = 0; i < listaICAOCartas.size(); i++) {
                                                // Each zip is extracted into cartas/<code>; unzip
                                                // drops the archive's own top-level folder.
                                                Boolean descompactacao = unzip(context.getFilesDir() + "/downloads/" + listaICAOCartas.get(i) + ".zip", context.getFilesDir() + "/cartas/" + listaICAOCartas.get(i));

                                                // The zip is deleted only on success; a failed one
                                                // stays in downloads until the next run wipes that
                                                // folder.
                                                if(descompactacao) {
                                                    File fileZip = new File(context.getFilesDir() + "/downloads/" + listaICAOCartas.get(i) + ".zip");
                                                    fileZip.delete();
                                                } else {
                                                    // A failure for one code is reported through
                                                    // CaixaDeTexto.avisar, and the loop moves on to the
                                                    // next code.
                                                    CaixaDeTexto.avisar(context, "Não foi possível instalar as cartas de " + listaICAOCartas.get(i) + ".", v -> {
                                                    });
                                                }

                                            }

                                            // After the last code, this stops the ticker, closes
                                            // the progress dialog and notifies in-process
                                            // receivers, even if some codes failed.
                                            stop();
                                            alertDialogBaixando.cancel();
                                            // Reaches only receivers registered with this app's
                                            // LocalBroadcastManager for this action string.
                                            Intent intent = new Intent("minhaAcao");
                                            intent.putExtra("mensagem", "chamarMetodoVoid");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        }
                                    });

                                    descompactar.start();
                                } else {
                                    // After a user cancel a short download is expected, so no
                                    // error is shown; the cancel button has already closed the
                                    // dialog.
                                    if(cancelarDownload == false) {
                                        stop();
                                        alertDialogBaixando.cancel();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                                .setCancelable(false)
                                                .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The first pass deletes downloads; later passes
                                                        // find it gone.
                                                        for (int i = 0; i < listaICAOCartas.size(); i++) {
                                                            File file = new File(context.getFilesDir() + "/downloads");
                                                            if(file.exists()) {
                                                                deleteDir(file);
                                                            }
                                                        }
                                                    }
                                                });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_color_azul);
                                        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                        positiveButtonLL.weight = 100;
                                        positiveButton.setLayoutParams(positiveButtonLL);
                                        neutralButton.setLayoutParams(positiveButtonLL);
                                        positiveButton.setTextColor(Color.parseColor("#02C7FC"));
                                        neutralButton.setTextColor(Color.parseColor("#02C7FC"));
                                        positiveButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                        neutralButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                        positiveButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                        neutralButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                        TextView textView = alertDialog.findViewById(android.R.id.message);
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setTextColor(Color.BLACK);
                                    }
                                }
                            }
                        });

                    } catch (final IOException e) {
                        // Any IOException from either download stops all remaining downloads and
                        // shows this error, whatever cancelarDownload holds.
                        handler2.post(new Runnable() {
                            @Override
                            public void run() {
                                stop();
                                alertDialogBaixando.cancel();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.")
                                        .setCancelable(false)
                                        .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                for (int i = 0; i < listaICAOCartas.size(); i++) {
                                                    File file = new File(context.getFilesDir() + "/downloads");
                                                    if(file.exists()) {
                                                        deleteDir(file);
                                                    }
                                                }
                                            }
                                        });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.border_color_azul);
                                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                                positiveButtonLL.weight = 100;
                                positiveButton.setLayoutParams(positiveButtonLL);
                                neutralButton.setLayoutParams(positiveButtonLL);
                                positiveButton.setTextColor(Color.parseColor("#02C7FC"));
                                neutralButton.setTextColor(Color.parseColor("#02C7FC"));
                                positiveButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                neutralButton.setBackgroundColor(Color.parseColor("#00ffffff"));
                                positiveButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                neutralButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                TextView textView = alertDialog.findViewById(android.R.id.message);
                                textView.setGravity(Gravity.CENTER);
                                textView.setTextColor(Color.BLACK);
                            }
                        });
                    }
                }
            });
            threadBaixar.start();
        }
    }

    /**
     * Both handlers use the main looper, so their posts run on the UI thread whichever thread
     * built this object. Instance field initializers run before the constructor body, so these
     * exist when baixar() is first called.
     */
    private Handler handler1 = new Handler(Looper.getMainLooper());
    private Handler handler2 = new Handler(Looper.getMainLooper());
}
