/*
 * Downloads a chart archive and a companion dados.zip into the app's files directory, replaces the
 * chart folders named in listaIcaoParaBaixar, unpacks both archives and broadcasts that the charts
 * screen should refresh, while a full-screen dialog shows progress. The constructor builds that
 * dialog and calls baixar(), whose first call only queries the archive size and checks free
 * storage, then calls baixar() again once the space suffices, and that second call starts the
 * download thread. Downloads run through DownloadFiles and extraction through unzip on worker
 * threads, and handler1 and handler2 post results back to the main looper. A self-reposting
 * runnable polls file and folder sizes and turns the shared fields size, progress,
 * tamanhoArquivoBaixado and tamanhoAposExcluir into a 0 to 100 percentage: the first half comes
 * from the zip length, the second half from the bytes extracted. Setting cancelarDownload ends the
 * byte loop and suppresses the connection-error message.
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

public class AtualizarTodasCartasProcedimentos {
    Context context;
    AlertDialog dialogCartasProcedimentos;
    /**
     * Base percentage added by the poll: 0 while downloading, then set to 50 on the main thread
     * once the archive is complete, which also switches the poll to its extraction branch.
     */
    double progress = 0;
    /**
     * Static, so it is shared by all instances; it holds the length reported by the last
     * connection opened, and each constructor resets it to 0.
     */
    static long size = 0;
    /**
     * False on the first baixar() call, which only checks size and space; it is set true just
     * before the second call, so that call skips the check and downloads.
     */
    boolean liberaDownload = false;
    /**
     * Text of the doubled archive size shown in the not-enough-space message, in MB or GB.
     */
    String strTamanhoArquivo = "0";
    long memoriaInternaDisponivel = 0;
    /**
     * Length of the completed chart archive, used as the full-scale reference for the extraction
     * half of the progress.
     */
    long tamanhoArquivoBaixado = 0;
    /**
     * Folder size left after the old charts are deleted, subtracted by the poll so that only newly
     * extracted bytes count toward progress.
     */
    long tamanhoAposExcluir = 0;
    TextView txtPorcentagem;
    TextView txtBaixandoCartaProcedimento;
    ProgressBar progressBarBaixar;
    AlertDialog alertDialogBaixando;
    /**
     * Names of subfolders of Cartas_Procedimentos that are deleted before the new archive is
     * extracted.
     */
    ArrayList<String> listaIcaoParaBaixar;

    /**
     * Resets all per-run state, shows the progress dialog and starts the flow through baixar();
     * the dialog passed in, if not null, is closed whenever the flow ends early.
     */
    public AtualizarTodasCartasProcedimentos(Context context, AlertDialog dialogCartasProcedimentos, ArrayList<String> listaIcaoParaBaixar) {

        //Atualiza o layout indicando o processo de download
        this.context = context;
        this.dialogCartasProcedimentos = dialogCartasProcedimentos;
        this.listaIcaoParaBaixar = listaIcaoParaBaixar;
        this.progress = 0.0;
        // size is static, so a value left by an earlier instance would otherwise distort the first
        // progress readings.
        this.size = 0L;
        this.liberaDownload = false;
        this.strTamanhoArquivo = "0";
        this.memoriaInternaDisponivel = 0L;
        this.tamanhoArquivoBaixado = 0L;
        this.tamanhoAposExcluir = 0L;
        // cancelarDownload is declared further down, but field initializers run before the
        // constructor body, so it already exists here.
        this.cancelarDownload = false;
        //Para a tarefa de atualização das porcentagens
        stop();
        //Monta a caixa de download (utiliza um layout customizado)
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FullScreenDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_baixando_cartas_procedimentos, null);
        // The dialog cannot be dismissed with back, so cancelling goes only through the button,
        // which also sets the flag and removes the partial file.
        builder.setCancelable(false);

        txtBaixandoCartaProcedimento = view.findViewById(R.id.txtBaixandoCartaProcedimento);
        txtPorcentagem = view.findViewById(R.id.txtPorcentagem);
        progressBarBaixar = view.findViewById(R.id.progressBarBaixar);
        txtBaixandoCartaProcedimento.setText("Baixando Cartas");

        Button btnCancelarDownloadCartasProcedimentos = view.findViewById(R.id.btnCancelarDownloadCartasProcedimentos);
        // Asks for confirmation first; of the three listeners passed to mostrar, only the third
        // acts, and the other two do nothing.
        btnCancelarDownloadCartasProcedimentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Utiliza a caixa de texto customizada do aplicativo
                CaixaDeTexto dialog = new CaixaDeTexto(context);
                dialog.setMensagem("Tem certeza que deseja cancelar o download e a instalação das cartas ?");
                dialog.setTextoBotaoNegativo("Não");
                dialog.setTextoBotaoNeutro(null);
                dialog.setTextoBotaoPositivo("Sim");
                dialog.setBold(false);
                dialog.setCancelable(false);
                dialog.mostrar(new View.OnClickListener() {
                               @Override
                               public void onClick(View view) {

                               }
                           }, new View.OnClickListener() {
                               @Override
                               public void onClick(View view) {

                               }
                           },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The flag ends the read loop in DownloadFiles at its next check
                                // and makes the completion code skip the connection-error message.
                                cancelarDownload = true;

                                //Fecha o Dialog
                                if(dialogCartasProcedimentos!=null) {
                                    dialogCartasProcedimentos.cancel();
                                }
                                stop();
                                alertDialogBaixando.cancel();
                                // The partly downloaded archive is removed at once; baixar() also
                                // deletes any leftover archive at the start of the next run.
                                File file = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                                if (file.exists()==true){
                                    file.delete();
                                }
                            }

                        });
            }
        });


        builder.setView(view);
        alertDialogBaixando = builder.create();
        alertDialogBaixando.show();

        // liberaDownload is still false here, so this first call only runs the size and space
        // check.
        baixar();

    }
    /**
     * Extracts every entry of zipFile under targetDirectory, dropping the first path segment of
     * each name, and returns false on any IOException, including an entry that would resolve
     * outside the target. For example "Cartas_Procedimentos/ABCD/x.pdf" becomes "ABCD/x.pdf"; a
     * name with no slash is kept whole, because indexOf gives -1 and substring(0) is the full
     * string. Files written before a failure stay on disk.
     */
    public Boolean unzip(String zipFile, String targetDirectory) {
        ZipInputStream zis = null;
        try {
            zis =
                    new ZipInputStream(
                            new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            String basePath = new File(targetDirectory).getCanonicalPath();
            // The prefix ends with the separator so that a sibling folder passes no check: with
            // base "/files/Cartas", the prefix "/files/Cartas/" rejects "/files/CartasX/a".
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                //Remove a primeira pasta do caminho da entrada
                entryName = entryName.substring(entryName.indexOf("/") + 1);
                File file = new File(targetDirectory, entryName);
                String canonicalPath = file.getCanonicalPath();
                // Equality with basePath lets the top-level folder entry through, since stripping
                // its first segment leaves an empty name that resolves to the target itself.
                if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePrefix))
                    throw new FileNotFoundException("Invalid path: " + canonicalPath);
                // For a file entry the parent folder is created on demand, so archives without
                // directory entries still extract.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            // A failure to close is ignored because the result has already been decided.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Deletes a file or a whole folder tree depth first, and returns false as soon as any child
     * cannot be deleted, leaving the rest in place. A plain file skips the loop and is deleted
     * directly, which is why it also serves for carta_procedimento.txt.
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
    /**
     * Adds up the lengths of all regular files below directory, recursing into subfolders; folders
     * themselves add nothing. The extraction progress depends on this total growing as unzip
     * writes files.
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
     * Volatile because stop() runs on the extraction worker thread while the poll reads the flag
     * on the handler's thread.
     */
    private volatile boolean started;
    /**
     * A Handler built without a looper binds to the thread that creates this object, so the poll
     * runs there and may only touch views if that is the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Read by the download thread in its loop and written by the cancel button on the UI thread.
     */
    Boolean cancelarDownload = false;

    /**
     * While started, every run re-posts itself (not through start(), so a stop() from the unzip
     * thread during a run holds), so the UI refreshes about every millisecond. stop() clears the
     * flag and removes the pending post.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(started) {
                handler.postDelayed(this, 1);

                double porcentagem = 0F;

                //PEGA O PROGRESS DA PRIMEIRA PARTE DE DOWNLOAD DO ATUALIZAR CARTAS DE PROCEDIMENTOS
                if(progress<50.0){
                    txtBaixandoCartaProcedimento.setText("Baixando Cartas");
                    //Download do arquivo
                    File zipFile = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                    long tamanhoBaixado = 0L;
                    if(zipFile.exists()==true){
                        tamanhoBaixado = zipFile.length();
                        porcentagem = (float) (tamanhoBaixado*50.0/size);
                    }
                    // Both parts are truncated to whole numbers before being added, so the text
                    // and the bar always show an integer.
                    porcentagem = (int)porcentagem + (int)progress;
                }
                if(progress>=50.0){
                    txtBaixandoCartaProcedimento.setText("Instalando Cartas");
                    //Extração do arquivo
                    File pasta = new File(context.getFilesDir()+"/Cartas_Procedimentos");
                    long tamanhoInstalado = 0L;
                    if(pasta.exists()==true){
                        // Extraction half: with a 20,000,000-byte archive, a baseline of 5,000,000
                        // and a folder now at 15,000,000, installed is 10,000,000,
                        // 50*(10,000,000/20,000,000) gives 25, plus 50 gives 75%.
                        tamanhoInstalado = folderSize(new File(context.getFilesDir()+"/Cartas_Procedimentos"))-tamanhoAposExcluir;
                        porcentagem = 50.0F * ((float) tamanhoInstalado/tamanhoArquivoBaixado);
                    }
                    porcentagem = (int)porcentagem + (int)progress;
                }

                int porcentInt = (int)porcentagem;
                //COMPLETA COM 100% CASO CHEGUE NELE (Pode ocorrer alguns erros e ele não chegar em 100% por isso ele força para 100&
                if(porcentInt>=100){
                    porcentInt = 100;
                }

                txtPorcentagem.setText(String.valueOf(porcentInt)+"%");
                progressBarBaixar.setProgress(porcentInt);
            }
        }
    };

    /**
     * Clearing the flag also stops a run already posted, because run() checks it before reposting.
     */
    public void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    /**
     * Sets the flag before posting, so the first run sees it and keeps reposting itself.
     */
    public void start() {
        started = true;
        handler.postDelayed(runnable, 1);
    }
    /**
     * Both handlers are bound to the main looper, so worker threads can post dialog changes and
     * the second baixar() call to the UI thread.
     */
    private Handler handler1 = new Handler(Looper.getMainLooper());
    private Handler handler2 = new Handler(Looper.getMainLooper());

    /**
     * Streams fileURL into the file at path directory, 1 KB at a time, until the stream ends or
     * cancelarDownload is set. A first connection is opened only to read the content length into
     * the static size, and url.openStream() then makes a separate request for the body. On cancel
     * it returns normally and leaves the partial file; an IOException reaches the caller.
     */
    public void DownloadFiles(String fileURL, String directory) throws IOException{

        URL url = new URL(fileURL);
        URLConnection connection = url.openConnection();
        size = connection.getContentLengthLong();
        try (InputStream is = url.openStream();
             FileOutputStream fos = new FileOutputStream(new File(directory))) {
            DataInputStream dis = new DataInputStream(is);
            byte buffer[] = new byte[1024];  // read 1K at a time
            int count;

            while (cancelarDownload==false) {
                count = dis.read(buffer);
                // read returns -1 at the end of the stream; a count of 0 also ends the loop.
                if (count <= 0) {
                    break;
                }
                fos.write(buffer, 0, count);
            }
        }

    }

    /** An archive did not unpack: the progress ends and a message says so. */
    private void falhaNaInstalacao() {
        // stop() ends the polling loop, which would otherwise keep reposting itself every
        // millisecond after the dialog closes.
        stop();
        alertDialogBaixando.cancel();
        CaixaDeTexto.avisar(context, "Não foi possível instalar as cartas de procedimentos.", v -> {
            if (dialogCartasProcedimentos != null) {
                dialogCartasProcedimentos.cancel();
            }
        });
    }

    /**
     * Lists the names of every entry in path, files and folders alike, with only a trailing ".pdf"
     * removed: "ABCD.pdf" gives "ABCD", and "notes.txt" is kept as it is.
     */
    public ArrayList<String> visualizarArquivosPasta(String path) throws IOException{
        ArrayList<String> arquivos_pasta = new ArrayList<String>();
        File diretorio = new File(path);
        File[] files = diretorio.listFiles();
        for (File arquivo: files) {

            // Only the ".pdf" extension at the end of the name is removed.
            arquivos_pasta.add(arquivo.getName().replaceAll("\\.pdf$",""));
        }
        return arquivos_pasta;
    }
    /**
     * Keeps names that contain ".pdf" anywhere, with the extension intact, so "a.pdf.bak" is
     * listed too.
     */
    public ArrayList<String> visualizarArquivosPdf(String path) throws IOException{
        ArrayList<String> arquivos_pdf = new ArrayList<String>();
        File diretorio = new File(path);
        File[] files = diretorio.listFiles();
        for (File arquivo: files) {
            String nomeArquivo = arquivo.getName();
            if(nomeArquivo.contains(".pdf")){
                arquivos_pdf.add(nomeArquivo);
            }
        }
        return arquivos_pdf;
    }
    /**
     * Runs twice per successful flow: the first call, with liberaDownload false, starts a thread
     * that checks size and space; the second, called from that check on the main thread, starts
     * polling and the download thread. Each stage hands off to the next by posting to the main
     * looper.
     */
    public void baixar(){

        //Verifica se existe o arquivo .zip da sessão anterior ou de uma download cancelado em um sessão anterior e exclui
        File fileZip = new File(context.getFilesDir() + "/Cartas_Procedimentos.zip");
        // This runs on both calls, so the download always starts from an empty archive file.
        if (fileZip.exists() == true) {
            fileZip.delete();
        }

        //Verifica o tamanho do arquivo
        if (liberaDownload == false) {
            // The size query needs the network, so it runs on a worker thread and posts its
            // verdict back to the main looper.
            Thread threadTamanhoArquivo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://cartas.example/wp-content/uploads/atualizar-cartas-procedimentos/Cartas_Procedimentos.zip");
                        URLConnection connection = url.openConnection();
                        size = connection.getContentLengthLong();

                        File path = Environment.getDataDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        // Free bytes on the data partition, computed as available blocks times
                        // block size.
                        memoriaInternaDisponivel = availableBlocks * blockSize;
                        // The integer division truncates to whole MiB before doubling: 314,572,800
                        // bytes gives 300, shown as "600.00 MB"; 734,003,200 bytes gives 700,
                        // doubled to 1400, shown as "1.37 GB".
                        float floatMB = (float)((size/1048576)*2);
                        strTamanhoArquivo = String.format(Locale.US, "%.2f", floatMB)+" MB";
                        if(floatMB>=1000){
                            strTamanhoArquivo = String.format(Locale.US, "%.2f", (float) (floatMB/1024.0))+" GB";
                        }
                        handler1.post(new Runnable() {
                            @Override
                            public void run() {
                                // Twice the archive size is required because the zip stays on disk
                                // until its contents have been extracted beside it.
                                if (size * 2 >= memoriaInternaDisponivel) {
                                    liberaDownload = false;
                                    alertDialogBaixando.cancel();

                                    //Utiliza a caixa de texto customizada do aplicativo
                                    CaixaDeTexto dialog = new CaixaDeTexto(context);
                                    dialog.setMensagem("Seu dispositivo não tem espaço suficiente na memória.\n\nÉ necessário ter no minimo "+strTamanhoArquivo+" disponíveis na memória interna do seu dispositivo para poder baixar a carta.");
                                    dialog.setTextoBotaoNegativo(null);
                                    dialog.setTextoBotaoNeutro(null);
                                    dialog.setTextoBotaoPositivo("OK");
                                    dialog.setBold(false);
                                    dialog.setCancelable(false);
                                    dialog.mostrar(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {

                                                       }
                                                   }, new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {

                                                       }
                                                   },
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    //Fecha o Dialog
                                                    if(dialogCartasProcedimentos!=null) {
                                                        dialogCartasProcedimentos.cancel();
                                                    }
                                                }

                                            });
                                }
                                // This second call skips the size check, because liberaDownload is
                                // now true, and goes straight to the download block.
                                if (size * 2 < memoriaInternaDisponivel) {
                                    liberaDownload = true;
                                    baixar();
                                }
                            }
                        });
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                }
            });
            threadTamanhoArquivo.start();
        }

        // Cancelled while the size and the space were being checked: nothing to download.
        if (liberaDownload == true && !cancelarDownload) {
            // Polling starts before the thread, so the bar updates as soon as bytes arrive.
            start();
            Thread threadDownloadCartasProcedimentos = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Faz o download do arquivo dados.zip para ser extraído
                        // dados.zip is fetched first, so size ends up holding the
                        // Cartas_Procedimentos.zip length. While dados.zip downloads, the poll
                        // finds no Cartas_Procedimentos.zip and shows 0%.
                        DownloadFiles("https://cartas.example/wp-content/uploads/dados.zip",context.getFilesDir()+"/dados.zip");

                        //Faz o download do arquivo Cartas_Procedimentos.zip para ser extraído
                        DownloadFiles("https://cartas.example/wp-content/uploads/atualizar-cartas-procedimentos/Cartas_Procedimentos.zip", context.getFilesDir()+"/Cartas_Procedimentos.zip");


                        // Completion runs on the main looper, since it shows dialogs and starts
                        // the extraction thread.
                        handler2.post(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                                // A length of at least size means the whole body arrived; a
                                // cancelled or cut-off download is shorter and takes the else
                                // branch.
                                if(file.exists()==true && file.length()>=size) {
                                    tamanhoArquivoBaixado = file.length();
                                    File filedir;
                                    File arquivoTxtCartaIdentificacao;
                                    // The old folders listed for replacement are removed before
                                    // extraction, so files dropped from the new archive do not
                                    // remain.
                                    for(int i=0; i<listaIcaoParaBaixar.size(); i++) {
                                        //Apaga o arquivo antigo conforme lista gerada
                                        filedir = new File(context.getFilesDir() + "/Cartas_Procedimentos/" + listaIcaoParaBaixar.get(i));
                                        if (filedir.exists() == true) {
                                            deleteDir(filedir);
                                        }
                                    }
                                    //Apaga o carta_procedimento.txt
                                    arquivoTxtCartaIdentificacao = new File(context.getFilesDir() + "/carta_procedimento.txt");
                                    if (arquivoTxtCartaIdentificacao.exists() == true) {
                                        deleteDir(arquivoTxtCartaIdentificacao);
                                    }

                                    // This is the baseline for the extraction progress: nothing yet
                                    // on a first install, when Cartas_Procedimentos does not exist.
                                    File pastaCartas = new File(context.getFilesDir()+"/Cartas_Procedimentos");
                                    tamanhoAposExcluir = pastaCartas.exists() ? folderSize(pastaCartas) : 0;
                                    // From here the poll measures extraction against
                                    // tamanhoArquivoBaixado and the baseline just taken.
                                    progress = 50.0;
                                    Thread threadExtrairCartasProcedimentos = new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Extraction runs on its own worker thread so that the
                                            // main thread stays free to run the poll.
                                            if(unzip(context.getFilesDir()+"/Cartas_Procedimentos.zip",context.getFilesDir()+"/Cartas_Procedimentos") == true){
                                                File file = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                                                // The archive is deleted once its contents are out,
                                                // releasing the extra space that the storage check
                                                // reserved.
                                                file.delete();
                                                //Extrai o dados.zip, se existir
                                                if(new File(context.getFilesDir()+"/dados.zip").exists()==true) {
                                                    if (unzip(context.getFilesDir() + "/dados.zip", context.getFilesDir() + "/dados") == true) {
                                                        File dados = new File(context.getFilesDir() + "/dados.zip");
                                                        dados.delete();
                                                        stop();
                                                        alertDialogBaixando.cancel();

                                                        //CRIA O ARQUIVO PARA SINALIZAR QUE O DOWNLOAD FOI REALIZADO COM SUCESSO (carta_procedimento.txt)
                                                        File arquivoTxtCartaIdentificacao = new File(context.getFilesDir() + "/carta_procedimento.txt");
                                                        if (!arquivoTxtCartaIdentificacao.exists()){
                                                            try {
                                                                new FileOutputStream(arquivoTxtCartaIdentificacao).close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        //ENVIA LOCAL BROADCAST PARA ATUALIZAR A TELA DE CARTAS
                                                        Intent intent = new Intent("minhaAcao");
                                                        intent.putExtra("mensagem", "chamarMetodoVoid");
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                                    } else {
                                                        falhaNaInstalacao();
                                                    }

                                                }else{
                                                    // Without dados.zip the flow completes the same way:
                                                    // polling stops, the marker is written and the
                                                    // broadcast is sent.
                                                    stop();
                                                    alertDialogBaixando.cancel();

                                                    //CRIA O ARQUIVO PARA SINALIZAR QUE O DOWNLOAD FOI REALIZADO COM SUCESSO (carta_procedimento.txt)
                                                    File arquivoTxtCartaIdentificacao = new File(context.getFilesDir()+"/carta_procedimento.txt");
                                                    if (!arquivoTxtCartaIdentificacao.exists()){
                                                        try {
                                                            new FileOutputStream(arquivoTxtCartaIdentificacao).close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    //ENVIA LOCAL BROADCAST PARA ATUALIZAR A TELA DE CARTAS
                                                    Intent intent = new Intent("minhaAcao");
                                                    intent.putExtra("mensagem", "chamarMetodoVoid");
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                }
                                            } else {
                                                falhaNaInstalacao();
                                            }
                                        }
                                    });
                                    threadExtrairCartasProcedimentos.start();
                                } else {
                                    // A cancelled download also lands here because its file is
                                    // short; the flag keeps the connection-error message from
                                    // appearing.
                                    if(cancelarDownload == false) {
                                        alertDialogBaixando.cancel();
                                        //Utiliza a caixa de texto customizada do aplicativo
                                        CaixaDeTexto dialog = new CaixaDeTexto(context);
                                        dialog.setMensagem("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                        dialog.setTextoBotaoNegativo(null);
                                        dialog.setTextoBotaoNeutro(null);
                                        dialog.setTextoBotaoPositivo("OK");
                                        dialog.setBold(false);
                                        dialog.setCancelable(false);
                                        dialog.mostrar(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {

                                                           }
                                                       }, new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {

                                                           }
                                                       },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // The incomplete archive is removed when the user
                                                        // acknowledges the message.
                                                        File file = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                                                        if (file.exists()==true)
                                                            file.delete();

                                                        //Fecha o Dialog
                                                        if(dialogCartasProcedimentos!=null) {
                                                            dialogCartasProcedimentos.cancel();
                                                        }
                                                    }

                                                });
                                    }
                                }
                            }
                        });

                    } catch (IOException e) {
                        // Reached when either download or the URL handling throws; the message is
                        // shown on the main looper because this code runs on the worker thread.
                        handler2.post(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogBaixando.cancel();
                                //Utiliza a caixa de texto customizada do aplicativo
                                CaixaDeTexto dialog = new CaixaDeTexto(context);
                                dialog.setMensagem("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
                                dialog.setTextoBotaoNegativo(null);
                                dialog.setTextoBotaoNeutro(null);
                                dialog.setTextoBotaoPositivo("OK");
                                dialog.setBold(false);
                                dialog.setCancelable(false);
                                dialog.mostrar(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {

                                                   }
                                               }, new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {

                                                   }
                                               },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // As in the short-file branch, acknowledging the
                                                // message deletes any partial archive and closes the
                                                // dialog passed in.
                                                File file = new File(context.getFilesDir()+"/Cartas_Procedimentos.zip");
                                                if (file.exists()==true)
                                                    file.delete();

                                                //Fecha o Dialog
                                                if(dialogCartasProcedimentos!=null) {
                                                    dialogCartasProcedimentos.cancel();
                                                }
                                            }

                                        });
                            }
                        });
                    }
                }
            });
            threadDownloadCartasProcedimentos.start();

        }

    }
}
