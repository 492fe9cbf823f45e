/*
 * Downloads a chart zip named by carta into filesDir/cartas, unpacks it into a folder of the same
 * name, and shows progress in a full-screen dialog that cannot be dismissed by back or outside
 * taps. The constructor builds the dialog and calls baixar, which runs in two passes. The first
 * pass reads the Content-Length on a worker thread and compares twice that size with free internal
 * storage. On the main thread it then shows a not-enough-space message, or it sets liberaDownload
 * and calls baixar again. The second pass starts the progress runnable, downloads on a worker
 * thread, and checks the file on the main thread. It then unzips on a third thread; on success it
 * deletes the zip, closes the dialog and sends the local broadcast "minhaAcao".
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class BaixarCartasProcedimentos {

    AlertDialog alertDialogBaixando;
    AlertDialog alertDialogSemInternet;
    ProgressBar progressBarBaixar;
    String carta = "";
    double progress = 0;
    /**
     * The field is static, so every instance shares it, and the constructor resets it to 0. It is
     * later set from getContentLength, which gives -1 when the server sends no length.
     */
    static long size = 0;
    /**
     * False during the first baixar pass, which checks size and free space. True during the second
     * pass, which downloads.
     */
    boolean liberaDownload = false;
    String strTamanhoArquivo = "0";
    long memoriaInternaDisponivel = 0;
    long tamanhoArquivoBaixado = 0;
    TextView txtBaixandoCartaProcedimento;
    TextView txtPorcentagem;
    /**
     * The cancel button sets this on the UI thread. The download loop reads it between buffer
     * reads.
     */
    Boolean cancelarDownload = false;
    Context context;

    public BaixarCartasProcedimentos(String carta, Context context) {
        this.carta = carta;
        this.context = context;
        this.progress = 0;
        this.size = 0;
        this.liberaDownload = false;
        this.strTamanhoArquivo = "0";
        this.memoriaInternaDisponivel = 0;
        this.tamanhoArquivoBaixado = 0;
        this.cancelarDownload = false;

        // Field initializers have already run, so handler and runnable exist here. This call
        // leaves started false before any download begins.
        stop();

        // Creates the cartas folder so that the FileOutputStream in DownloadFiles has a parent
        // directory.
        File pastaCartas = new File(context.getFilesDir() + "/cartas");
        if (!pastaCartas.exists()) {
            pastaCartas.mkdirs();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FullScreenDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_baixando_cartas_procedimentos, null);

        // Back and outside taps do not close the dialog, so only the cancel button or the download
        // code dismisses it.
        builder.setCancelable(false);

        txtBaixandoCartaProcedimento = layout.findViewById(R.id.txtBaixandoCartaProcedimento);
        txtPorcentagem = layout.findViewById(R.id.txtPorcentagem);
        progressBarBaixar = layout.findViewById(R.id.progressBarBaixar);

        txtBaixandoCartaProcedimento.setText("Baixando " + carta);

        Button btnCancelarDownloadCartasProcedimentos = layout.findViewById(R.id.btnCancelarDownloadCartasProcedimentos);
        btnCancelarDownloadCartasProcedimentos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set first so the download loop exits at its next read. stop() then
                // halts the progress ticks, and the partial zip is removed.
                cancelarDownload = true;
                stop();
                alertDialogBaixando.cancel();
                File fdelete = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                if (fdelete.exists()) {
                    fdelete.delete();
                }
            }
        });

        builder.setView(layout);
        alertDialogBaixando = builder.create();
        alertDialogBaixando.show();


        baixar();

    }

    /**
     * Strips the first path component from each entry name, so "root/a/b.pdf" is written as
     * "a/b.pdf". A name with no slash is kept whole, because indexOf gives -1 and substring(0)
     * returns the full name. Returns true once every entry is written, and false on any
     * IOException.
     */
    public Boolean unzip(String _zipFile, String _targetLocation) {
        //start to read zip file
        ZipInputStream zipInput = null;
        try {
            InputStream input = new FileInputStream(_zipFile);
            zipInput = new ZipInputStream(new BufferedInputStream(input));
            // Canonical paths resolve "..", so an entry "root/../../f" becomes "../../f". That
            // path falls outside the target and makes unzip return false.
            String canonicalTarget = new File(_targetLocation).getCanonicalPath();
            byte[] buffer = new byte[8192];
            ZipEntry ze = null;
            while ((ze = zipInput.getNextEntry()) != null) {
                String path = "";
                int localizacao = ze.getName().indexOf("/");
                path = ze.getName().substring(localizacao + 1);

                File fOutput = new File(_targetLocation, path);
                String canonicalOutput = fOutput.getCanonicalPath();
                // Equality is allowed for a top-level directory entry such as "root/", whose
                // stripped name is empty and so maps to the target itself.
                if (!canonicalOutput.equals(canonicalTarget)
                        && !canonicalOutput.startsWith(canonicalTarget + File.separator)) {
                    throw new IOException("Invalid zip entry: " + ze.getName());
                }
                // A directory entry is created itself, while a file entry gets its parent
                // directory created. Either way, nested paths exist before any bytes are written.
                File parentDir = fOutput;
                if (!ze.isDirectory())
                    parentDir = fOutput.getParentFile();

                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: " + parentDir.getAbsolutePath());
                }

                if (!ze.isDirectory()) {
                    FileOutputStream output = new FileOutputStream(fOutput);
                    try {
                        // Copies the current entry in 8192-byte chunks until read returns -1 at
                        // the end of that entry.
                        for (;;) {
                            int size = zipInput.read(buffer);

                            if (size == -1)
                                break;
                            else
                                output.write(buffer, 0, size);
                        }
                    } finally {
                        output.close();
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            //if an IO Exception we return false
            return false;
        } finally {
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Deletes depth-first. It stops at the first child that cannot be deleted and returns false,
     * leaving the remaining files in place.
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

    /**
     * Recursively sums the lengths of all files under the directory; directories themselves add
     * nothing. The argument must be a directory.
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
     * Setting started to false also makes a tick that is already running skip its update.
     */
    public void stop() {
        started = false;
        handler.removeCallbacks(runnable);

    }

    /**
     * runnable posts itself again, so while started it reschedules itself about every millisecond.
     * stop removes the pending post.
     */
    public void start() {
        // started is set before posting, so the first run reschedules itself.
        started = true;
        handler.postDelayed(runnable, 1);
    }

    /**
     * handler is bound to the Looper of the thread that runs the constructor, while handler1 and
     * handler2 always use the main looper. runnable updates views through handler, so the
     * constructor must run on the main thread.
     */
    private Handler handler = new Handler();
    private Handler handler1 = new Handler(Looper.getMainLooper());
    private Handler handler2 = new Handler(Looper.getMainLooper());
    /**
     * The field is volatile because stop() is called from the unzip worker thread while runnable
     * reads it on the handler thread.
     */
    private volatile boolean started = false;
    // Atualiza o texto e a barra de progresso enquanto estiver ativo (reagenda a si mesmo)
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(started) {
                // Posted without start(), so a stop() from the unzip thread during this tick holds.
                handler.postDelayed(this, 1);
                int porcentagem = 0;
                // Downloading phase: the zip's current length against size fills 0 to 50 percent.
                // For example, 5,000,000 of 20,000,000 bytes gives 5e6*50/2e7 = 12, shown as
                // "12%".
                if (progress < 50) {
                    txtBaixandoCartaProcedimento.setText("Baixando " + carta);
                    File zipFile = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                    // No percentage while the server gives no length (size -1).
                    if(zipFile.exists() && size > 0) {
                        porcentagem = (int) ((float) (zipFile.length() * 50.0 / size)) + (int) progress;
                    }
                }
                if (progress >= 50) {
                    txtBaixandoCartaProcedimento.setText("Instalando " + carta);
                    File pasta = new File(context.getFilesDir()+ "/cartas/" + carta);
                    if(pasta.exists()) {
                        // Installing phase: the extracted folder size against the zip size fills
                        // 50 to 100 percent. For example, 10,000,000 extracted from a
                        // 20,000,000-byte zip gives 0.5*50 + 50 = 75.
                        porcentagem = (int) (((folderSize(new File(context.getFilesDir()+ "/cartas/" + carta)) / (float) tamanhoArquivoBaixado) * 50)) + (int) progress;
                    } else {
                        porcentagem = (int) progress;
                    }
                }
                // Extracted data can be larger than the zip, so the value is capped at 100.
                if (porcentagem >= 100) {
                    porcentagem = 100;
                }

                txtPorcentagem.setText(String.valueOf(porcentagem) + "%");
                progressBarBaixar.setProgress(porcentagem);
            }
        }
    };

    /**
     * getContentLength and openStream use two separate connections, and size is overwritten here.
     * Data is copied in 1024-byte chunks. If cancelarDownload is set, the method returns normally
     * and leaves a partial file.
     */
    public void DownloadFiles(String fileURL, String directory) throws IOException
    {

        URL url = new URL(fileURL);
        URLConnection urlConnection = url.openConnection();
        size = urlConnection.getContentLength();
        try (InputStream is = url.openStream();
             FileOutputStream fos = new FileOutputStream(new File(directory))) {
            DataInputStream dis = new DataInputStream(is);
            byte[] buffer = new byte[1024];
            int length;

            while(true){
                if(!cancelarDownload){
                    if (!((length = dis.read(buffer)) > 0)) break;
                    fos.write(buffer, 0, length);
                } else {
                    break;
                }
            }
        }

    }

    /**
     * Returns the name of every entry, with a trailing ".pdf" removed. The regex is anchored, so
     * "a.pdf.bak" stays unchanged.
     */
    public ArrayList<String> visualizarArquivosPasta(String path) throws IOException {
        ArrayList<String> listaArquivos = null;
        File fPath = new File(path);
        File[] fLista = fPath.listFiles();

        listaArquivos = new ArrayList<String>();
        for (File file : fLista) {
            listaArquivos.add(file.getName().replaceAll("\\.pdf$", ""));
        }
        return listaArquivos;
    }

    /**
     * Keeps names that contain ".pdf" anywhere, unchanged, so "a.pdf.bak" is included and "a.txt"
     * is not.
     */
    public ArrayList<String> visualizarArquivosPdf(String path) throws IOException {
        ArrayList<String> listaArquivos = null;
        File fPath = new File(path);
        File[] fLista = fPath.listFiles();

        listaArquivos = new ArrayList<String>();
        for (File file : fLista) {
            String nomeArquivo = file.getName();
            if (nomeArquivo.contains(".pdf")) {
                listaArquivos.add(nomeArquivo);
            }
        }
        return listaArquivos;
    }

    public void baixar(){

        // Runs on both passes, so the second pass also starts writing into an empty file.
        File zipFile = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }



        String startFilePath = new String("https://sample-host.example/wp-content/uploads/cartas-procedimentos/" + carta + ".zip");
        String saveTO = new String(  context.getFilesDir() + "/cartas/" + carta + ".zip");

        if(!liberaDownload){

            new Thread(new Runnable() {
                public void run() {

                    URL url = null;
                    try {
                        url = new URL(startFilePath);
                    URLConnection urlConnection = url.openConnection();
                    size = urlConnection.getContentLength();


                    File db = Environment.getDataDirectory();
                    StatFs stat_fs = new StatFs(db.getPath());

                    long block_size = stat_fs.getBlockSizeLong();
                    long available_blocks = stat_fs.getAvailableBlocksLong();

                    memoriaInternaDisponivel = block_size * available_blocks;

                    // size / 1024 / 1024 is integer division and truncates to whole MB before
                    // doubling. For example, 2,500,000 bytes gives 2 MB, shown as "4.00 MB". The
                    // doubling matches the size * 2 space check below.
                    float MB = (float) (((float) (size / 1024 / 1024)) * 2.0);
                    strTamanhoArquivo = String.format(Locale.US, "%.2f", MB);
                    strTamanhoArquivo += " MB";

                    // From 1000 MB up, the value is shown in GB: 1500 MB becomes "1.46 GB".
                    if (MB >= 1000){
                        float GB = (float) (((float) (MB / 1024)));
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", GB);
                        strTamanhoArquivo += " GB";
                    }

                    // Posted to the main looper because it cancels the dialog, builds message
                    // boxes and re-enters baixar.
                    handler1.post(new Runnable() {
                        public void run() {

                            // An unknown length of -1 gives -2, which is always below the free
                            // space, so the download goes ahead.
                            if(size * 2 >= memoriaInternaDisponivel){

                                liberaDownload = false;

                                alertDialogBaixando.cancel();


                                CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);
                                caixaDeTexto.setMensagem("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo "+strTamanhoArquivo+" disponíveis na memória interna do seu dispositivo para poder baixar a carta.");
                                caixaDeTexto.setTextoBotaoNegativo(null);
                                caixaDeTexto.setTextoBotaoNeutro(null);
                                caixaDeTexto.setTextoBotaoPositivo("OK");
                                caixaDeTexto.setBold(false);
                                caixaDeTexto.setCancelable(false);

                                caixaDeTexto.mostrar(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {

                                                         }
                                                     },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {


                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                            }
                                        }
                                );


                            }


                            // Re-entering baixar with liberaDownload true skips the check block
                            // and starts the download.
                            if(size * 2 < memoriaInternaDisponivel) {
                                liberaDownload = true;
                                baixar();
                            }

                        }
                    });

                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                }
            }).start();
        }

        // Cancelled while the size and the space were being checked: nothing to download.
        if(liberaDownload && !cancelarDownload){
            // The progress ticks start only on the second pass.
            start();
            new Thread(new Runnable() {
                public void run() {

                    try {
                        // This returns normally also when the download was cancelled midway.
                        DownloadFiles(startFilePath, saveTO);

                        handler2.post(new Runnable() {
                            public void run() {

                                File f = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                                // With size -1, any existing file passes this check. A cancelled
                                // partial file is shorter and falls to the else branch, where
                                // cancelarDownload suppresses the error box.
                                if(f.exists() && f.length() >= size){

                                    // A progress of 50 switches runnable to the installing phase.
                                    progress = 50;

                                    // This is the denominator for the second-half percentage.
                                    tamanhoArquivoBaixado = f.length();

                                    // Unzipping runs off the main thread, so stop() and the dialog
                                    // cancel below are called from this worker thread.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            if(unzip(context.getFilesDir() + "/cartas/" + carta + ".zip", context.getFilesDir() + "/cartas/" + carta)){
                                                stop();

                                                File fdelete = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                                                if (fdelete.exists()) {
                                                    fdelete.delete();
                                                }

                                                alertDialogBaixando.cancel();

                                                // Receivers registered with LocalBroadcastManager
                                                // for "minhaAcao" get the extra "mensagem" with the
                                                // value "chamarMetodoVoid".
                                                Intent i = new Intent("minhaAcao");
                                                i.putExtra("mensagem", "chamarMetodoVoid");
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                                            } else {
                                                stop();
                                                alertDialogBaixando.cancel();
                                                // A failed install removes the zip but leaves any
                                                // files already extracted into the carta folder.
                                                new File(context.getFilesDir()+ "/cartas/" + carta + ".zip").delete();
                                                CaixaDeTexto.avisar(context, "Não foi possível instalar as cartas de " + carta + ".", v -> {
                                                });
                                            }
                                        }
                                    }).start();


                                } else {
                                    // The error box appears only when the user did not cancel,
                                    // because cancelling already closed the dialog.
                                    if(!cancelarDownload) {
                                        stop();
                                        alertDialogBaixando.cancel();

                                        CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);
                                        caixaDeTexto.setMensagem("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                        caixaDeTexto.setTextoBotaoNegativo(null);
                                        caixaDeTexto.setTextoBotaoNeutro(null);
                                        caixaDeTexto.setTextoBotaoPositivo("OK");
                                        caixaDeTexto.setBold(false);
                                        caixaDeTexto.setCancelable(false);

                                        caixaDeTexto.mostrar(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {

                                                                 }
                                                             },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {


                                                    }
                                                },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // The third listener passed to mostrar removes any
                                                        // leftover zip.
                                                        File fdelete = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                                                        if (fdelete.exists()) {
                                                            fdelete.delete();
                                                        }
                                                    }
                                                }
                                        );

                                    }
                                }

                            }
                        });

                    } catch (IOException e) {
                        // Any IOException from DownloadFiles, whether during connect, read or
                        // write, ends in the same connection message on the main thread.
                        handler2.post(new Runnable() {
                            public void run() {
                                stop();
                                alertDialogBaixando.cancel();

                                CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);
                                caixaDeTexto.setMensagem("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                caixaDeTexto.setTextoBotaoNegativo(null);
                                caixaDeTexto.setTextoBotaoNeutro(null);
                                caixaDeTexto.setTextoBotaoPositivo("OK");
                                caixaDeTexto.setBold(false);
                                caixaDeTexto.setCancelable(false);

                                caixaDeTexto.mostrar(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {

                                                         }
                                                     },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {


                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                File fdelete = new File(context.getFilesDir()+ "/cartas/" + carta + ".zip");
                                                if (fdelete.exists()) {
                                                    fdelete.delete();
                                                }
                                            }
                                        }
                                );
                            }
                        });
                    }


                }
            }).start();
        }


    }

}
