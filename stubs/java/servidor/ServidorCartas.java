// Small working replacement for the app's web server (https hosts cartas.example,
// sample-host.example, www.sample-host.example, downloads.example and metar.example), which can't
// be had here. It serves the files of a data folder: a GET of a path answers the file at that path,
// with its Content-Length; a path ending in .zip for which a folder of that base name exists
// answers that folder zipped on the fly, its entries under that top folder; the version endpoints
// are plain files there; consulta-metar.php?icao=CODE answers metar/CODE.txt; anything missing is
// a 404. A POST keeps its body (see recebidos) and answers it back.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServidorCartas {

    private final HttpServer servidor;
    private final File dados;
    private final List<String> recebidos = Collections.synchronizedList(new ArrayList<>());

    /** Starts serving the data folder on this machine's loopback; port 0 takes a free one. */
    public ServidorCartas(int porta, File dados) throws IOException {
        this.dados = dados.getCanonicalFile();
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/", this::responder);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
    }

    /** Standalone start: java -cp target/classes servidor.ServidorCartas PORT DATA_FOLDER */
    public static void main(String[] args) throws IOException {
        ServidorCartas servidor = new ServidorCartas(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Servindo " + args[1] + " em " + servidor.endereco());
    }

    public String endereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** The bodies of the POSTs received so far, in order. */
    public List<String> recebidos() {
        return new ArrayList<>(recebidos);
    }

    public void parar() {
        servidor.stop(0);
    }

    private void responder(HttpExchange troca) throws IOException {
        try {
            byte[] corpo;
            if (troca.getRequestMethod().equals("POST")) {
                corpo = troca.getRequestBody().readAllBytes();
                recebidos.add(new String(corpo, StandardCharsets.UTF_8));
            } else {
                corpo = conteudo(troca.getRequestURI().getPath(), troca.getRequestURI().getQuery());
            }
            if (corpo == null) {
                troca.sendResponseHeaders(404, -1);
                return;
            }
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        } finally {
            troca.close();
        }
    }

    private byte[] conteudo(String caminho, String consulta) throws IOException {
        if (caminho.equals("/consulta-metar.php")) {
            caminho = "/metar/" + (consulta == null ? "" : consulta.replaceFirst("^icao=", "")) + ".txt";
        }
        File arquivo = new File(dados, caminho).getCanonicalFile();
        if (!arquivo.toPath().startsWith(dados.toPath())) {
            return null;
        }
        if (arquivo.isFile()) {
            return Files.readAllBytes(arquivo.toPath());
        }
        File pasta = new File(arquivo.getPath().replaceFirst("\\.zip$", ""));
        return caminho.endsWith(".zip") && pasta.isDirectory() ? zipar(pasta.toPath()) : null;
    }

    private static byte[] zipar(Path pasta) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> arquivos = Files.walk(pasta)) {
            for (Path arquivo : (Iterable<Path>) arquivos.filter(Files::isRegularFile).sorted()::iterator) {
                String nome = pasta.getFileName() + "/" + pasta.relativize(arquivo).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(nome));
                zip.write(Files.readAllBytes(arquivo));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
