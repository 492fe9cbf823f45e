/*
 * Downloads two zip archives into the app's files directory, unpacks them into folders there, and
 * shows a full-screen progress dialog that the back key cannot close. The constructor shows the
 * dialog and calls baixar(). A worker thread first reads the archive length and the free internal
 * space; back on the main thread, baixar() either refuses with a message or calls itself again,
 * which starts the progress poller and a second worker that downloads both archives. Once the
 * procedures archive is complete, a third thread unpacks it and then the data archive, writes an
 * empty marker file and sends a local broadcast. All threads share the static size, the progress
 * fields and the cancel flag, which the cancel button sets and the download loop checks before
 * each chunk.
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
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Create instances on the main thread: the field Handler takes the creating thread's looper, and
 * the constructor shows a dialog.
 */
public class BaixarTodasCartasProcedimentos {

    /**
     * Used for the files directory, the layout inflater, the message boxes and the
     * LocalBroadcastManager instance.
     */
    Context context;

    TextView txtBaixandoCartaProcedimento;
    TextView txtPorcentagem;
    ProgressBar progressBarBaixar;

    /**
     * Base percentage of the bar. It stays 0 during the downloads and is set to 50 on the main
     * thread once the procedures archive is complete; the poller adds it to the share of the
     * current half.
     */
    double progress = 0;

    /**
     * dialogCartasProcedimentos may be null; every use in this class checks for null before
     * cancelling it.
     */
    public BaixarTodasCartasProcedimentos(Context context, AlertDialog dialogCartasProcedimentos) {

        this.context = context;
        this.dialogCartasProcedimentos = dialogCartasProcedimentos;

        // Field initializers already run before this body, so these resets mainly matter for two
        // fields: size, which is static and would keep a previous instance's value, and
        // cancelarDownload, which has no initializer and would otherwise be null when baixar and
        // DownloadFiles unbox it.
        progress = 0;
        size = 0;
        liberaDownload = false;
        strTamanhoArquivo = "0";
        memoriaInternaDisponivel = 0;
        tamanhoArquivoBaixado = 0;
        cancelarDownload = false;

        // Clears started so the poller stays idle until the download branch of baixar() calls
        // start().
        stop();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FullScreenDialog);

        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_baixando_cartas_procedimentos, null);

        // Pressing back does not close the progress dialog. It closes only through the cancel
        // button or the paths in baixar() that cancel it.
        builder.setCancelable(false);

        txtBaixandoCartaProcedimento = view.findViewById(R.id.txtBaixandoCartaProcedimento);
        txtPorcentagem = view.findViewById(R.id.txtPorcentagem);
        progressBarBaixar = view.findViewById(R.id.progressBarBaixar);
        txtBaixandoCartaProcedimento.setText("Baixando Cartas");

        Button btnCancelarDownloadCartasProcedimentos = view.findViewById(R.id.btnCancelarDownloadCartasProcedimentos);
        btnCancelarDownloadCartasProcedimentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);

                caixaDeTexto.setMensagem("Tem certeza que deseja cancelar o download e a instalação das cartas ?");
                caixaDeTexto.setTextoBotaoNegativo("Não");
                caixaDeTexto.setTextoBotaoNeutro(null);
                caixaDeTexto.setTextoBotaoPositivo("Sim");
                caixaDeTexto.setBold(false);
                caixaDeTexto.setCancelable(false);

                // Of the three listeners, only the third does anything; the first two are empty.
                caixaDeTexto.mostrar(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Set before anything else, so DownloadFiles stops at its next chunk and
                        // the completion check in baixar() skips the connection-error message for
                        // the partial file.
                        cancelarDownload = true;

                        if(dialogCartasProcedimentos != null){
                            dialogCartasProcedimentos.cancel();
                        }

                        stop();

                        // Already assigned: the builder creates and shows the dialog before any
                        // click can reach this listener.
                        alertDialogBaixando.cancel();

                        // Removes the partly downloaded procedures archive. The data archive is
                        // not deleted here.
                        File zipFile = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                    }
                });


            }
        });

        builder.setView(view);

        // Must be assigned before baixar() runs, because the posted callbacks and the unzip thread
        // cancel alertDialogBaixando on every exit path.
        alertDialogBaixando = builder.create();

        alertDialogBaixando.show();

        baixar();

    }

    /**
     * Content length in bytes from the most recent getContentLengthLong call, which is -1 when the
     * server sends no length. The first worker and each DownloadFiles call overwrite it, so after
     * both downloads it holds the procedures archive length.
     */
    static long size;

    AlertDialog alertDialogBaixando;

    /**
     * Boxed flag that the cancel listener writes on the main thread and the download worker reads.
     */
    Boolean cancelarDownload;

    /**
     * Converte arquivo compactado em arquivo normal
     * @param zipFile caminho do arquivo compactado com extensão
     * @param location local do arquivo normal
     */
    public Boolean unzip(String zipFile, String location) {
        // This local shadows the static size field; here it only holds the byte count of each
        // read.
        int size;
        int BUFFER_SIZE = 8192;
        ZipInputStream zin = null;
        boolean sucesso = true;

        try {

            try {
                // If the archive cannot be opened, the method returns false before anything is
                // written.
                zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            } catch (IOException e) {
                return false;
            }

            byte[] buffer = new byte[BUFFER_SIZE];

            String destino;
            try {
                // The canonical destination is the reference for the containment check on every
                // entry.
                destino = new File(location).getCanonicalPath();
            } catch (IOException e) {
                try {
                    zin.close();
                } catch (IOException zi) {

                }
                return false;
            }

            while (true) {

                try {
                    ZipEntry ze;
                    // getNextEntry returns null after the last entry, which ends the loop
                    // normally.
                    if (!((ze = zin.getNextEntry()) != null)) break;

                    String path = ze.getName();
                    // Drops everything up to and including the first "/". For example,
                    // "Cartas_Procedimentos/sub/a.pdf" becomes "sub/a.pdf", and a name with no "/"
                    // stays unchanged because indexOf gives -1 and substring(0) keeps the whole
                    // name.
                    String path2 = path.substring(path.indexOf("/") + 1);

                    File unzipFile = new File(location, path2);

                    String caminhoArquivo = unzipFile.getCanonicalPath();
                    // An entry must resolve to the destination itself or somewhere below it. A
                    // root entry "pasta/" gives an empty name, which resolves to the destination
                    // and passes. A name like "x/../../y" resolves outside, and the thrown
                    // FileNotFoundException ends the loop with false.
                    if (!caminhoArquivo.equals(destino) && !caminhoArquivo.startsWith(destino + File.separator)) {
                        throw new FileNotFoundException("Invalid path: " + unzipFile.getAbsolutePath());
                    }

                    File dir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();

                    // Creates missing parents. If the path already exists as a plain file, mkdirs
                    // fails and the entry is rejected.
                    boolean isValid = dir.isDirectory() || dir.mkdirs();

                    if (!isValid) {
                        throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                    }

                    if (ze.isDirectory()) continue;

                    FileOutputStream fout = null;

                    try {
                        // FileOutputStream truncates any file already at this path, so re-running
                        // over an old folder overwrites matching names.
                        fout = new FileOutputStream(unzipFile);
                    } catch (IOException e) {
                        sucesso = false;
                        break;

                    }

                    try {
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not the end of the archive.
                        while ((size = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    } catch (Throwable fou) {
                        // Closes the output before rethrowing. An IOException rethrown here
                        // reaches the catch at the end of the loop and ends it with false; any
                        // other Throwable goes on to the outer catch.
                        try {
                            fout.close();
                        } catch (IOException e) {
                            sucesso = false;
                            break;
                        }
                        throw fou;
                    }

                    try {
                        fout.close();
                    } catch (IOException e) {
                        sucesso = false;
                        break;
                    }

                } catch (IOException ze) {
                    // Processing stops at the first bad entry. Files already written for earlier
                    // entries stay on disk.
                    sucesso = false;
                    break;
                }

            }

        } catch (Throwable e) {
            // Closes the zip stream on an unchecked failure and then rethrows it unchanged.
            try {
                zin.close();
            } catch (IOException zi) {

            }
            throw e;

        }

        try {
            zin.close();
        } catch (IOException zi) {

        }

        // True only if every entry was written and closed; the input stream is closed on every
        // path.
        return sucesso;
    }

    /**
     * Deleta pastas e arquivos, incluido o caminho todo
     * @param dir caminho da pasta/arquivo
     * @return true se tudo foi apagado
     */
    public static boolean deleteDir(File dir) {

        // Children are removed first because File.delete fails on a non-empty directory. A plain
        // file skips this block and is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // Stops at the first child that cannot be deleted and returns false, leaving the
                // remaining entries in place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();

    }

    /**
     * Recursively sums the lengths of all plain files below directory. The argument must be an
     * existing directory, since listFiles returns null otherwise; the poller checks exists()
     * before calling. For example, a.pdf of 2,000 bytes plus sub/b.pdf of 3,000 bytes gives 5,000.
     */
    public static long folderSize(File directory) {

        long length = 0;

        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                length += file.length();
            } else {
                length += folderSize(file);
            }
        }

        return length;

    }

    /**
     * volatile because stop() is also called from the unzip thread while the poller reads the flag
     * on the handler's thread.
     */
    private volatile boolean started = false;
    /**
     * Bound to the looper of the thread that creates the instance, so the poller runs there and
     * may touch the views.
     */
    private Handler handler = new Handler();
    /**
     * Polls file sizes to drive the bar and reposts itself on every run until stop() is called (not
     * through start(), so a stop() from the unzip thread during a run holds). It shows two halves: the download half while progress is 0 and the install
     * half once progress is 50.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (started) {

                // With a 1 ms delay, the poll runs about as often as the looper allows. In the
                // install half, each run walks the whole extracted folder.
                handler.postDelayed(this, 1);

                int progressAtual = 0;

                if ( progress < 50) {

                    txtBaixandoCartaProcedimento.setText("Baixando Cartas");

                    float porcentagemDownload = 0;

                    // While the data archive downloads, this file does not exist because baixar()
                    // deleted it, so the bar stays at 0 until the second download starts.
                    File arquivoDownload = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

                    if (arquivoDownload.exists()) {

                        //50%
                        porcentagemDownload = 50 * ((float) (arquivoDownload.length() / (double)size));

                    }

                    // Worked example: with 30 MB of a 120 MB archive on disk, the share is 50 ×
                    // 0.25 = 12.5, truncated to 12, plus progress 0 gives 12%.
                    progressAtual = (int) porcentagemDownload + (int) progress;

                }

                // progress only ever holds 0 or 50 in this class, so exactly one of the two
                // branches runs.
                if ( progress >= 50) {

                    txtBaixandoCartaProcedimento.setText("Instalando Cartas");

                    progressAtual = 0;
                    float porcentagemDownload = 0;

                    // Only this folder counts; the data archive's extraction is not measured.
                    File pastaCartas_Procedimentos = new File(context.getFilesDir() + "/Cartas_Procedimentos");

                    if (pastaCartas_Procedimentos.exists()) {


                        //50%
                        porcentagemDownload = 50 * ((float) (folderSize(new File(context.getFilesDir() + "/Cartas_Procedimentos")) / (double) tamanhoArquivoBaixado));

                    }

                    // Worked example: 90 MB extracted from a 60 MB archive gives 50 × 1.5 = 75,
                    // plus 50 gives 125. Extracted content can exceed the compressed size, which
                    // the clamp below handles.
                    progressAtual = (int) porcentagemDownload + (int) progress;

                }

                // Caps the bar at 100. Values can overshoot in the install half and, when size is
                // -1, go negative in the download half.
                if (progressAtual >= 100) {
                    progressAtual = 100;
                }

                txtPorcentagem.setText(String.valueOf(progressAtual)+"%");
                progressBarBaixar.setProgress(progressAtual);

            }
        }
    };

    public void stop() {
        started = false;
        // Can be called from any thread. It drops the pending post, and the cleared flag stops any
        // run already in progress from continuing the chain.
        handler.removeCallbacks(runnable);
    }
    /**
     * The runnable then reposts itself, roughly every millisecond while started is true.
     */
    public void start() {
        started = true;
        // Adds a new chain on each call, so it is called once per install pass, just before the
        // download worker starts.
        handler.postDelayed(runnable, 1);
    }

    /**
     * Overwrites the static size with this URL's length using one connection, then streams the
     * body from a second request into localArquivo, truncating any existing file. Network or write
     * errors propagate to the caller.
     */
    public void DownloadFiles(String download, String localArquivo) throws IOException {

        URL url = new URL(download);
        size = url.openConnection().getContentLengthLong();

        //abre a url e cria a memoria aonde sera armazenado o arquivo
        try (InputStream input = url.openStream();
             FileOutputStream outPutStream = new FileOutputStream(new File(localArquivo))) {

            //Cria um objeto para fazer a leitura
            DataInputStream inStream = new DataInputStream(input);

            byte[] downloadData = new byte[1024];
            int byteCount = 0;

            while (true) {

                // Checked before each read. On cancel, the method returns normally and leaves a
                // partial file, which fails the length check in baixar().
                if(cancelarDownload){
                    break;
                }

                byteCount = inStream.read(downloadData);

                //se não tem mais bytes para serem lidos, finaliza
                if (byteCount <= 0) {
                    // A read into a non-empty buffer blocks for at least one byte, so this break
                    // happens only at the end of the stream.
                    break;
                }

                outPutStream.write(downloadData, 0, byteCount);

            }
        }

    }



    /** An archive did not unpack: the progress ends and a message says so. */
    private void falhaNaInstalacao() {
        stop();
        alertDialogBaixando.cancel();
        // Dismissing the message also closes the parent dialog through this callback.
        CaixaDeTexto.avisar(context, "Não foi possível instalar as cartas de procedimentos.", v -> {
            if (dialogCartasProcedimentos != null) {
                dialogCartasProcedimentos.cancel();
            }
        });
    }

    /**
     * Lists every entry of the folder, with or without the suffix. For example, "carta.pdf"
     * becomes "carta", while "carta.PDF" and "a.pdf.txt" stay as they are because the pattern is
     * case-sensitive and anchored at the end. localOrigem must be an existing directory, since
     * listFiles returns null otherwise.
     */
    public ArrayList<String> visualizarArquivosPasta(String localOrigem) throws IOException {

        File dir = new File(localOrigem);
        File[] files = dir.listFiles();

        ArrayList<String> listArquivos = new ArrayList<>();

        for (File f : files) {

            // Only the ".pdf" extension at the end of the name is removed.
            listArquivos.add(f.getName().replaceAll("\\.pdf$", ""));

        }

        return listArquivos;

    }

    public ArrayList<String> visualizarArquivosPdf(String localOrigem) throws IOException {

        File dir = new File(localOrigem);
        File[] files = dir.listFiles();

        ArrayList<String> listArquivos = new ArrayList<>();

        for (File f : files) {

            String nomeArquivoExt = f.getName();

            // contains matches ".pdf" anywhere in the name, so "nota.pdf.bak" is kept while
            // "CARTA.PDF" is skipped.
            if (nomeArquivoExt.contains(".pdf")) {

                listArquivos.add(nomeArquivoExt);

            }

        }

        return listArquivos;

    }

    /**
     * Parent dialog that the cancel, error and failure paths close when it is not null.
     */
    AlertDialog dialogCartasProcedimentos;

    /**
     * Selects the branch of baixar(): false runs the length and space check, and true runs the
     * download. The check flips it to true before calling baixar() again.
     */
    boolean liberaDownload = false;
    /**
     * Human-readable form of twice the archive length, used only in the low-space message.
     */
    String strTamanhoArquivo = "0";
    /**
     * Free bytes on the data partition, as read by the first worker.
     */
    long memoriaInternaDisponivel = 0;
    /**
     * Length of the completed procedures archive, used as the denominator of the poller's install
     * half.
     */
    long tamanhoArquivoBaixado = 0;

    /**
     * Both handlers use the main looper, so worker threads use them to run dialog and file-check
     * code on the main thread.
     */
    private Handler handler1 = new Handler(Looper.getMainLooper());
    private Handler handler2 = new Handler(Looper.getMainLooper());

    public void baixar() {

        // Runs on both calls of baixar(), so the poller and the completion check see only this
        // pass's bytes.
        File zipFile = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

        if (zipFile.exists()) {
            zipFile.delete();
        }

        if(!liberaDownload) {

            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Only the procedures archive is measured here; the data archive's size
                        // does not enter the space check.
                        URL url = new URL("https://cartas.example/wp-content/uploads/Cartas_Procedimentos.zip");

                        size = url.openConnection().getContentLengthLong();

                        File path = Environment.getDataDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();

                        // Worked example: 1,000,000 free blocks of 4,096 bytes give 4,096,000,000
                        // bytes.
                        memoriaInternaDisponivel = (availableBlocks * blockSize);

                        // The division is integer, so the length is truncated to whole MiB before
                        // doubling. For example, 157,286,400 bytes is 150 MiB, giving "300.00 MB";
                        // 1.5 MiB truncates to 1, giving "2.00 MB".
                        strTamanhoArquivo = (String.format(Locale.US, "%.2f", (float) ( (size / (1024 * 1024)) * 2))) + " MB";

                        if(( (size / (1024 * 1024)) * 2) >= 1000){

                            // Worked example: 600 MiB doubles to 1200, which is at least 1000, so
                            // the text becomes 1200 / 1024.0 = "1.17 GB".
                            strTamanhoArquivo = (String.format(Locale.US, "%.2f", (float) ((((size / (1024 * 1024)) * 2) / 1024.0) ) ) ) + " GB";

                        }

                        handler1.post(new Runnable() {
                            @Override
                            public void run() {

                                // Requires free space greater than twice the archive length. When
                                // size is -1, the product is -2, so this branch never runs and the
                                // download proceeds.
                                if ((size * 2) >= memoriaInternaDisponivel) {

                                    liberaDownload = false;

                                    alertDialogBaixando.cancel();

                                    CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);

                                    caixaDeTexto.setMensagem("Seu dispositivo não tem espaço suficiente na memória." +
                                            "\n\nÉ necessário ter no minimo " + strTamanhoArquivo + " disponíveis na memória interna do seu dispositivo para poder baixar a carta.");
                                    caixaDeTexto.setTextoBotaoNegativo(null);
                                    caixaDeTexto.setTextoBotaoNeutro(null);
                                    caixaDeTexto.setTextoBotaoPositivo("OK");
                                    caixaDeTexto.setBold(false);
                                    caixaDeTexto.setCancelable(false);

                                    caixaDeTexto.mostrar(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if(dialogCartasProcedimentos != null) {
                                                dialogCartasProcedimentos.cancel();
                                            }

                                        }
                                    });

                                }

                                // The complement of the condition above, so exactly one of the two
                                // blocks runs.
                                if ((size * 2) < memoriaInternaDisponivel) {

                                    liberaDownload = true;

                                    // The second call runs on the main thread: it deletes the
                                    // archive again, skips the check block and, unless the user
                                    // has cancelled, starts the poller and the download worker.
                                    baixar();

                                }

                            }
                        });

                    } catch (IOException ex) {

                        // A failure to read the length or the free space is rethrown unchecked on
                        // this worker, and no message is posted for it.
                        throw new RuntimeException(ex);

                    }

                }
            }).start();

        }

        // Cancelled while the size and the space were being checked: nothing to download.
        if(liberaDownload && !cancelarDownload) {

            start();

            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        // The data archive downloads first, so after the second call size holds
                        // the procedures archive length that the check below compares against.
                        DownloadFiles("https://cartas.example/wp-content/uploads/dados.zip", context.getFilesDir() + "/dados.zip");

                        DownloadFiles("https://cartas.example/wp-content/uploads/Cartas_Procedimentos.zip", context.getFilesDir() + "/Cartas_Procedimentos.zip");

                        handler2.post(new Runnable() {
                            @Override
                            public void run() {

                                File arquivoCartasProcedimentos = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

                                // Complete only if the file on disk is at least as long as the
                                // reported length. A cancelled or interrupted stream leaves a
                                // shorter file and falls to the else branch. With size -1, any
                                // existing file passes.
                                if(arquivoCartasProcedimentos.exists() && (arquivoCartasProcedimentos.length() >= size)){

                                    // Moves the poller to the install half from its next run.
                                    progress = 50;

                                    File arquivoCartaProcedimentosBaixado = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

                                    tamanhoArquivoBaixado = arquivoCartaProcedimentosBaixado.length();

                                    //Apaga a pasta antiga com as cartas
                                    File pastaCartas = new File(context.getFilesDir() + "/Cartas_Procedimentos");

                                    // Deleting the old folder first means no stale cards remain
                                    // and folderSize measures only the new extraction.
                                    if (pastaCartas.exists()) {
                                        //Cartas_Procedimentos Contém a pasta que possui todas as cartas de procedimento
                                        BaixarTodasCartasProcedimentos.deleteDir(pastaCartas);
                                    }

                                    File arquivoTxtCartaIdentificacao = new File(context.getFilesDir() + "/carta_procedimento.txt");

                                    if (arquivoTxtCartaIdentificacao.exists()) {
                                        // The marker is removed before unpacking and recreated
                                        // only on the two success paths, so after this pass it
                                        // exists only if the install finished.
                                        BaixarTodasCartasProcedimentos.deleteDir(arquivoTxtCartaIdentificacao);
                                    }

                                    // Runs on its own thread, so the main thread that drives the
                                    // poller keeps updating the bar while files are written.
                                    Runnable runDescompactar = new Runnable() {
                                        @Override
                                        public void run() {

                                            Boolean sucessoUnzip = unzip(context.getFilesDir() + "/Cartas_Procedimentos.zip", context.getFilesDir() + "/Cartas_Procedimentos");

                                            if (sucessoUnzip) {

                                                File arquivoCartaProcedimentosZip = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");
                                                // The archive is deleted only after it unpacked
                                                // successfully; on failure it stays on disk.
                                                arquivoCartaProcedimentosZip.delete();

                                                File arquivoBaixado = new File(context.getFilesDir() + "/dados.zip");
                                                // The data archive is optional here: if it is
                                                // absent, the install finishes with the cards alone.
                                                if (arquivoBaixado.exists()) {

                                                    // unzip also strips the first path segment of each
                                                    // data entry, placing its contents directly under
                                                    // the dados folder.
                                                    Boolean sucessoUnzipDados = unzip(context.getFilesDir() + "/dados.zip", context.getFilesDir() + "/dados");

                                                    if (sucessoUnzipDados) {

                                                        File arquivoDeletar = new File(context.getFilesDir() + "/dados.zip");
                                                        arquivoDeletar.delete();
                                                        // Called from this worker thread; the volatile
                                                        // started flag makes the stop visible to the poller.
                                                        stop();
                                                        alertDialogBaixando.cancel();

                                                        File arquivoTxtCartaIdentificacao = new File(context.getFilesDir() + "/carta_procedimento.txt");

                                                        if (!arquivoTxtCartaIdentificacao.exists()) {
                                                            try {
                                                                // Opening and immediately closing a FileOutputStream
                                                                // creates an empty file.
                                                                new FileOutputStream(arquivoTxtCartaIdentificacao).close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // Delivered only to receivers registered with
                                                        // LocalBroadcastManager for the action "minhaAcao".
                                                        Intent in = new Intent("minhaAcao");
                                                        in.putExtra("mensagem", "chamarMetodoVoid");
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(in);

                                                    } else {
                                                        falhaNaInstalacao();
                                                    }

                                                } else {

                                                    // Finishes the same way as the branch above, without
                                                    // a data step.
                                                    stop();
                                                    alertDialogBaixando.cancel();

                                                    File arquivoTxtCartaIdentificacao = new File(context.getFilesDir() + "/carta_procedimento.txt");

                                                    if (!arquivoTxtCartaIdentificacao.exists()) {
                                                        try {
                                                            new FileOutputStream(arquivoTxtCartaIdentificacao).close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    Intent in = new Intent("minhaAcao");
                                                    in.putExtra("mensagem", "chamarMetodoVoid");
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);

                                                }

                                            } else {
                                                falhaNaInstalacao();
                                            }

                                        }
                                    };

                                    Thread threadDescompactar = new Thread(runDescompactar);
                                    threadDescompactar.start();

                                }else{

                                    // After a user cancel, the dialogs are already closed and the
                                    // archive deleted, so no message is shown.
                                    if(!cancelarDownload) {

                                        alertDialogBaixando.cancel();

                                        CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);

                                        caixaDeTexto.setMensagem("O download não pode ser concluído." +
                                                "\n\nVerifique sua conexão com a internet.");
                                        caixaDeTexto.setTextoBotaoNegativo(null);
                                        caixaDeTexto.setTextoBotaoNeutro(null);
                                        caixaDeTexto.setTextoBotaoPositivo("OK");
                                        caixaDeTexto.setBold(false);
                                        caixaDeTexto.setCancelable(false);

                                        caixaDeTexto.mostrar(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Removes the incomplete archive when the user
                                                // confirms the message.
                                                File zipFile = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

                                                if (zipFile.exists()) {
                                                    zipFile.delete();
                                                }

                                                if(dialogCartasProcedimentos != null) {
                                                    dialogCartasProcedimentos.cancel();
                                                }

                                            }
                                        });

                                    }

                                }

                            }
                        });

                    } catch (IOException ex) {

                        // Reached when either download or its length request throws. The poller is
                        // not stopped here; cancelling the dialog only hides its views.
                        handler2.post(new Runnable() {
                            @Override
                            public void run() {

                                alertDialogBaixando.cancel();

                                CaixaDeTexto caixaDeTexto = new CaixaDeTexto(context);

                                caixaDeTexto.setMensagem("O download não pode ser concluído." +
                                        "\n\nVerifique sua conexão com a internet.");
                                caixaDeTexto.setTextoBotaoNegativo(null);
                                caixaDeTexto.setTextoBotaoNeutro(null);
                                caixaDeTexto.setTextoBotaoPositivo("OK");
                                caixaDeTexto.setBold(false);
                                caixaDeTexto.setCancelable(false);

                                caixaDeTexto.mostrar(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        File zipFile = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");

                                        if (zipFile.exists()) {
                                            zipFile.delete();
                                        }

                                        if(dialogCartasProcedimentos != null){
                                            dialogCartasProcedimentos.cancel();
                                        }

                                    }
                                });

                            }
                        });

                    }

                }
            }).start();

        }

    }

}
