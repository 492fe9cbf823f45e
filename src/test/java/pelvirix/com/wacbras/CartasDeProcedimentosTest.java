/*
 * Drives the procedure chart flows through the map screen against the local chart server set up by
 * ComServidor. It covers one aerodrome's download, updating the listed aerodromes, downloading and
 * updating the full set, and the METAR lookup. It also covers failures for an unknown aerodrome,
 * too little space and a truncated zip, plus cancellation. Each flow starts from a menu entry or
 * the aerodrome box; the test then runs the main looper until the installed-charts message shows,
 * and checks the files under the app's files folder. Downloads run on their own threads and post
 * to the main looper, so the helpers poll and idle instead of idling once.
 */
package pelvirix.com.wacbras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import servidor.RotaLocal;
import servidor.ServidorCartas;

@RunWith(RobolectricTestRunner.class)
public class CartasDeProcedimentosTest extends ComServidor {

    private MapsActivity maps;

    /**
     * Each test builds a new, fully set-up map screen, so its broadcast receiver is registered
     * before any download reports back.
     */
    @Before
    public void abrirMapa() {
        maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    /**
     * Creates an empty file and its folders; the assert fails the test if the file already
     * existed.
     */
    private void criar(String caminho) throws Exception {
        arquivo(caminho).getParentFile().mkdirs();
        assertTrue(arquivo(caminho).createNewFile());
    }

    /**
     * Waits until the last text box shows exactly this text; a partial or longer text does not
     * match.
     */
    private static void esperarMensagem(String mensagem) throws InterruptedException {
        esperar(mensagem, () -> mensagem.equals(caixaDeTexto()));
    }

    /**
     * Opens the chart list and presses one of its buttons: positive is Atualizar, negative Baixar
     * todas, neutral Atualizar todas. Idling runs the work the click posted.
     */
    private void cartasDeProcedimentos(int botao) {
        clicarMenu(maps, "Cartas de procedimentos");
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cartasDeUmAerodromo() throws Exception {
        abrirAerodromo(maps, "SBPG");
        clicar(R.id.btnPositivo);
        // The text comes from mostrarCartasInstaladas once the unpack is done: the aerodrome, then
        // its sorted PDFs. The downloaded zip must be gone afterwards.
        esperarMensagem("Cartas instaladas:\nSBPG: ADC.pdf, IAC_RWY08.pdf");
        assertTrue(arquivo("cartas/SBPG/ADC.pdf").isFile());
        assertFalse(arquivo("cartas/SBPG.zip").exists());
    }

    @Test
    public void atualizarOsAerodromosListados() throws Exception {
        // The server's set lacks this file, and updating replaces the aerodrome's folder, so the
        // file must disappear.
        criar("cartas/SBPG/velha.pdf");
        cartasDeProcedimentos(DialogInterface.BUTTON_POSITIVE);
        esperarMensagem("Cartas instaladas:\nSBPG: ADC.pdf, IAC_RWY08.pdf");
        assertFalse(arquivo("cartas/SBPG/velha.pdf").exists());
    }

    @Test
    public void baixarTodasAsCartas() throws Exception {
        cartasDeProcedimentos(DialogInterface.BUTTON_NEGATIVE);
        // Two aerodromes are expected, each with its sorted PDFs. nadaAgendado is true only when
        // the main looper has nothing left queued, so a progress poller that kept running would
        // fail the test.
        esperarMensagem("Cartas instaladas:\nSBCT: ADC.pdf\nSBPG: ADC.pdf, IAC_RWY08.pdf");
        assertTrue("o progresso parou", nadaAgendado());
        assertTrue(arquivo("dados/aerodromos.txt").isFile());
        assertTrue(arquivo("carta_procedimento.txt").isFile());
        assertFalse(arquivo("Cartas_Procedimentos.zip").exists());
    }

    @Test
    public void atualizarTodasAsCartas() throws Exception {
        // a first install, with no Cartas_Procedimentos folder yet
        cartasDeProcedimentos(DialogInterface.BUTTON_NEUTRAL);
        // With no Cartas_Procedimentos folder yet, Atualizar todas still installs; the expected
        // list is SBPG with ADC.pdf only.
        esperarMensagem("Cartas instaladas:\nSBPG: ADC.pdf");
        assertTrue("o progresso parou", nadaAgendado());
        // Closes the message, so the next menu click leaves the chart list as the latest dialog.
        clicar(R.id.btnPositivo);

        criar("Cartas_Procedimentos/SBPG/velha.pdf");
        cartasDeProcedimentos(DialogInterface.BUTTON_NEUTRAL);
        esperarMensagem("Cartas instaladas:\nSBPG: ADC.pdf");
        // The installed ADC.pdf must contain the text "atualizada", which shows that the second
        // run replaced the file.
        assertTrue(new String(Files.readAllBytes(arquivo("Cartas_Procedimentos/SBPG/ADC.pdf").toPath()), StandardCharsets.UTF_8)
                .contains("atualizada"));
        assertTrue(arquivo("carta_procedimento.txt").isFile());
    }

    @Test
    public void metarDoServidor() throws Exception {
        abrirAerodromo(maps, "SBPG");
        clicar(R.id.btnNeutro);
        esperarMensagem("METAR SBPG 161200Z 09008KT 9999 FEW030 27/18 Q1016=");
    }

    @Test
    public void metarDesconhecido() throws Exception {
        abrirAerodromo(maps, "SXXX");
        clicar(R.id.btnNeutro);
        // An unknown code gives a null report, so the box shows the failure line built with the
        // code.
        esperarMensagem("Não foi possível obter o METAR de SXXX.");
    }

    @Test
    public void downloadQueNaoSeCompleta() throws Exception {
        abrirAerodromo(maps, "SXXX");
        clicar(R.id.btnPositivo);
        esperarMensagem("O download não pode ser concluído.\n\nVerifique sua conexão com a internet.");
        // A code the server lacks ends with the connection message and leaves no aerodrome folder.
        assertFalse(arquivo("cartas/SXXX").exists());
    }

    @Test
    public void poucoEspaco() throws Exception {
        // With no free blocks, the space check must fail before any aerodrome folder is written.
        espacoLivre(0);
        new BaixarCartasProcedimentos("SBPG", maps);
        esperar("o aviso", () -> caixaDeTexto() != null && caixaDeTexto().startsWith("Seu dispositivo não tem espaço suficiente"));
        assertFalse(arquivo("cartas/SBPG").exists());
    }

    @Test
    public void atualizarComEspacoParaUmVirgulaDuasVezesOTamanho() throws Exception {
        // the update asks for 1.2 times the zips' size: one 4096-byte block holds 1.2 times this zip
        File dados = Files.createTempDirectory("dados").toFile();
        File pdf = new File(dados, "wp-content/uploads/cartas-procedimentos/SBPG/grande.pdf");
        pdf.getParentFile().mkdirs();
        // 3000 bytes from a fixed seed barely compress, so the zip is a little over 3000 bytes;
        // 1.2 times that stays under the single 4096-byte block set below.
        byte[] conteudo = new byte[3000];
        new Random(1).nextBytes(conteudo);
        Files.write(pdf.toPath(), conteudo);
        new File(dados, "wp-content/uploads/dados").mkdirs();
        Files.write(new File(dados, "wp-content/uploads/dados/aerodromos.txt").toPath(), "SBPG\n".getBytes());
        servidor.parar();
        // Replaces the default server with one on a free port that serves this folder, and
        // RotaLocal routes the app's requests there.
        servidor = new ServidorCartas(0, dados);
        RotaLocal.apontarPara(servidor.endereco());
        // espacoLivre divides by 4096, so this leaves exactly one free block.
        espacoLivre(4096);
        criar("cartas/SBPG/velha.pdf");
        cartasDeProcedimentos(DialogInterface.BUTTON_POSITIVE);
        esperarMensagem("Cartas instaladas:\nSBPG: grande.pdf");
    }

    @Test
    public void arquivoDanificadoNaoSeInstala() throws Exception {
        // Works on a private copy, so truncating its zips leaves stubs/dados unchanged for the
        // other tests.
        File dados = servirCopiaDosDados();
        zipCortado(new File(dados, "wp-content/uploads/cartas-procedimentos/SBPG.zip"));
        zipCortado(new File(dados, "wp-content/uploads/Cartas_Procedimentos.zip"));
        zipCortado(new File(dados, "wp-content/uploads/atualizar-cartas-procedimentos/Cartas_Procedimentos.zip"));

        // The three installers are built directly. Each must show its failure text, hide its
        // progress dialog and leave no poller running.
        BaixarCartasProcedimentos umAerodromo = new BaixarCartasProcedimentos("SBPG", maps);
        esperarMensagem("Não foi possível instalar as cartas de SBPG.");
        assertFalse(umAerodromo.alertDialogBaixando.isShowing());
        assertTrue("o progresso parou", nadaAgendado());
        assertFalse(arquivo("cartas/SBPG.zip").exists());
        // Dismisses the message, so the next wait sees the next installer's box.
        clicar(R.id.btnPositivo);

        // There is no chart list dialog to close, so null is passed where the menu would pass that
        // dialog.
        BaixarTodasCartasProcedimentos todas = new BaixarTodasCartasProcedimentos(maps, null);
        esperarMensagem("Não foi possível instalar as cartas de procedimentos.");
        assertFalse(todas.alertDialogBaixando.isShowing());
        assertTrue("o progresso parou", nadaAgendado());
        clicar(R.id.btnPositivo);

        AtualizarTodasCartasProcedimentos atualizar = new AtualizarTodasCartasProcedimentos(maps, null, new ArrayList<>());
        esperarMensagem("Não foi possível instalar as cartas de procedimentos.");
        assertFalse(atualizar.alertDialogBaixando.isShowing());
        assertTrue("o progresso parou", nadaAgendado());
    }

    /** Waits, without running the main looper, for the download thread to write this file. */
    private void esperarArquivo(String caminho) throws InterruptedException {
        // Waits up to 20 seconds and returns quietly on timeout, leaving any failure to the
        // asserts that follow.
        long limite = System.currentTimeMillis() + 20000;
        while (!arquivo(caminho).exists() && System.currentTimeMillis() < limite) {
            Thread.sleep(5);
        }
    }

    @Test
    public void cancelarODownload() throws Exception {
        // while the size and the space are checked: no download follows
        new BaixarCartasProcedimentos("SBPG", maps);
        // Cancelled at once, while the checks run; the single and listed-update downloads share
        // this cancel button id.
        clicar(R.id.btnCancelarDownloadCartasProcedimentos);
        new AtualizarCartasProcedimentos(new ArrayList<>(Arrays.asList("SBPG")), maps);
        clicar(R.id.btnCancelarDownloadCartasProcedimentos);
        // Runs posted work for a full second, so a download that went on after the cancel would
        // have time to create the folder.
        rodarUmSegundo();
        assertFalse(arquivo("cartas/SBPG").exists());
        assertTrue("o progresso parou", nadaAgendado());

        // one aerodrome: the zip goes, no error follows
        BaixarCartasProcedimentos umAerodromo = new BaixarCartasProcedimentos("SBPG", maps);
        // Cancelling only after liberaDownload is true and the zip exists exercises the cancel of
        // a running transfer, not of the checks.
        esperar("o início do download", () -> umAerodromo.liberaDownload);
        esperarArquivo("cartas/SBPG.zip");
        clicar(R.id.btnCancelarDownloadCartasProcedimentos);
        // Gives the download thread time to see the cancel and remove its files before the looper
        // runs what it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(umAerodromo.alertDialogBaixando.isShowing());
        assertEquals(null, caixaDeTexto());
        assertFalse(arquivo("cartas/SBPG.zip").exists());
        assertFalse(arquivo("cartas/SBPG").exists());

        // all charts: the confirmation, then cancel
        BaixarTodasCartasProcedimentos todas = new BaixarTodasCartasProcedimentos(maps, null);
        esperar("o início do download", () -> todas.liberaDownload);
        esperarArquivo("Cartas_Procedimentos.zip");
        clicar(R.id.btnCancelarDownloadCartasProcedimentos);
        // Cancelling the full set asks for confirmation first; the positive button confirms it.
        assertEquals("Tem certeza que deseja cancelar o download e a instalação das cartas ?", caixaDeTexto());
        clicar(R.id.btnPositivo);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(todas.alertDialogBaixando.isShowing());
        assertEquals(null, caixaDeTexto());
        assertFalse(arquivo("Cartas_Procedimentos.zip").exists());
        assertFalse(arquivo("Cartas_Procedimentos").exists());
    }
}
